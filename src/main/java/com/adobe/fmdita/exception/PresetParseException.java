package com.adobe.fmdita.exception;

/**
 * Failure to read an output preset.
 */
public class PresetParseException extends GuidesException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public PresetParseException(String message) {
        // A GuidesException, so catching that also catches this.
        super(message);
    }
}
