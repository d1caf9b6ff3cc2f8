package com.adobe.fmdita.exception;

/**
 * An unchecked failure of the publishing code.
 */
public class GuidesException extends RuntimeException {

    /**
     * Unchecked, so it and its subclasses can be thrown without being declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public GuidesException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the cause
     */
    public GuidesException(String message, Throwable cause) {
        super(message, cause);
    }
}
