package com.adobe.fmdita.exception;

/**
 * Failure to put the Node.js PDF project on disk.
 */
public class NodeJsExtractException extends GuidesException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public NodeJsExtractException(String message) {
        // A GuidesException, so catching that also catches this.
        super(message);
    }
}
