package com.adobe.guides.core.dto;

/**
 * One metadata property of a published file. Values of a multi-valued property are joined by ';'.
 */
public class DitaMetadataPropertyDto {

    private String propertyName;
    private String propertyValue;
    private boolean array;

    /** @param value the property name @return this */
    public DitaMetadataPropertyDto setPropertyName(String value) {
        this.propertyName = value;
        return this;
    }

    /** @param value the value @return this */
    public DitaMetadataPropertyDto setPropertyValue(String value) {
        this.propertyValue = value;
        return this;
    }

    /** @param value whether the property is multi-valued @return this */
    public DitaMetadataPropertyDto setArray(boolean value) {
        this.array = value;
        return this;
    }
}
