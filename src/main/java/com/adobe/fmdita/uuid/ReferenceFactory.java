package com.adobe.fmdita.uuid;

import javax.jcr.Node;

/**
 * Creates references.
 */
public final class ReferenceFactory {

    /**
     * The factory holds no state, so one instance serves all callers.
     */
    private static final ReferenceFactory INSTANCE = new ReferenceFactory();

    private ReferenceFactory() {
    }

    /**
     * @return the shared instance
     */
    public static ReferenceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param base the referencing document, or null for an absolute value
     * @param value the reference value
     * @return the reference
     */
    public Reference getReference(Node base, String value) {
        // Each call makes a new Reference, so equal values are distinct objects.
        return new Reference(base, value);
    }
}
