package com.adobe.guides.core.dto;

import java.util.List;

/**
 * The metadata of one published file.
 */
public class DitaMetadataDto {

    private List<DitaMetadataPropertyDto> metadataProperties;
    private String fileName;

    /**
     * @param metadataProperties the properties
     * @return this
     */
    public DitaMetadataDto setMetadataProperties(List<DitaMetadataPropertyDto> metadataProperties) {
        // The list is stored as given, not copied.
        this.metadataProperties = metadataProperties;
        return this;
    }

    /**
     * @param fileName the file's path
     * @return this
     */
    public DitaMetadataDto setFileName(String fileName) {
        // The setters return this so calls can be chained.
        this.fileName = fileName;
        return this;
    }

    /**
     * @return the file's path
     */
    public String getFileName() {
        return fileName;
    }
}
