package com.adobe.fmdita.uuid;

/**
 * Something done with a reference.
 */
public interface ReferenceVisitor {

    /**
     * @param reference the reference
     * @return the result, or null when the reference cannot be handled
     */
    Object visit(Reference reference);
}
