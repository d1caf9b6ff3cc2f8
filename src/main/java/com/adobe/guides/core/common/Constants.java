package com.adobe.guides.core.common;

/**
 * Fixed names used when running DITA-OT.
 */
public enum Constants {
    DITA_OT_DIR_NAME("DITA-OT"),
    OS_NAME_SYSTEM_PROP("os.name"),
    WINDOWS("Windows");

    private final String label;

    /**
     * label() gives the text. name() gives the constant's name, which differs.
     */
    Constants(String label) {
        this.label = label;
    }

    /**
     * @return the name
     */
    public String label() {
        return label;
    }
}
