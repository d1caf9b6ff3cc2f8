package com.adobe.guides.core.dto;

/**
 * One metadata property of a published file. Values of a multi-valued property are joined by ';'.
 */
public class DitaMetadataPropertyDto {

    private String propertyName;
    private String propertyValue;
    /**
     * When true, propertyValue holds several values joined by ';'.
     */
    private boolean array;

    /**
     * @param propertyName the property name
     * @return this
     */
    public DitaMetadataPropertyDto setPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    /**
     * @param propertyValue the value
     * @return this
     */
    public DitaMetadataPropertyDto setPropertyValue(String propertyValue) {
        // For a multi-valued property, also call setArray(true) so the joined value is read as
        // several.
        this.propertyValue = propertyValue;
        return this;
    }

    /**
     * @param array whether the property is multi-valued
     * @return this
     */
    public DitaMetadataPropertyDto setArray(boolean array) {
        this.array = array;
        return this;
    }
}
