package com.adobe.fmdita.ditacore;

/**
 * A reference from a DITA document: an attribute value and its kind.
 */
public class Reference {

    /**
     * The attribute a reference comes from.
     */
    public enum ReferenceType {
        /**
         * ReferenceList collects only HREF and CONREF; the other kinds are never turned into
         * targets.
         */
        HREF, CONREF, KEYREF, CONKEYREF, DATA
    }

    private final String value;
    private final ReferenceType type;

    /**
     * @param value the attribute value
     * @param type the attribute it comes from
     */
    public Reference(String value, ReferenceType type) {
        this.value = value;
        this.type = type;
    }

    /**
     * @return the attribute value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the attribute it comes from
     */
    public ReferenceType getType() {
        return type;
    }

    /**
     * @return true for keyref and conkeyref
     */
    public boolean isKeyBased() {
        // DATA, HREF and CONREF all give false.
        return type == ReferenceType.KEYREF || type == ReferenceType.CONKEYREF;
    }
}
