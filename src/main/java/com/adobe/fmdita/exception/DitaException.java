package com.adobe.fmdita.exception;

/**
 * A checked failure while processing DITA content.
 */
public class DitaException extends Exception {

    /**
     * Only the implicit no-argument constructor, so it carries no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
