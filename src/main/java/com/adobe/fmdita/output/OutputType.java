package com.adobe.fmdita.output;

/**
 * The kinds of output a map can be published to.
 */
public enum OutputType {
    /**
     * Only HTML5, PDF, AEMSITE and EPUB have built-in settings in OutputPresets.
     */
    HTML5, PDF, AEMSITE, EPUB, CUSTOM, JSON
}
