package com.adobe.fmdita.uuid;

import javax.jcr.Node;

/**
 * A reference value, relative to a base document or absolute, that visitors resolve.
 */
public class Reference {

    /**
     * A null base marks the value as absolute.
     */
    private final Node base;
    private final String value;

    /**
     * @param base the referencing document, or null for an absolute value
     * @param value the reference value
     */
    public Reference(Node base, String value) {
        this.base = base;
        // The value is kept as given, bookmark included. Resolvers strip it themselves.
        this.value = value;
    }

    /**
     * @param visitor what to do with the reference
     * @return the visitor's result
     */
    public Object accept(ReferenceVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * @return the referencing document, or null
     */
    public Node getBase() {
        return base;
    }

    /**
     * @return the reference value
     */
    @Override
    public String toString() {
        // Visitors read the raw value through toString, so its output must stay exactly the value.
        return value;
    }
}
