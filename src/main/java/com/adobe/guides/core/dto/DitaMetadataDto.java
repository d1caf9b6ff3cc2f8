package com.adobe.guides.core.dto;

import java.util.List;

/**
 * The metadata of one published file.
 */
public class DitaMetadataDto {

    private List<DitaMetadataPropertyDto> metadataProperties;
    private String fileName;

    /** @param value the properties @return this */
    public DitaMetadataDto setMetadataProperties(List<DitaMetadataPropertyDto> value) {
        this.metadataProperties = value;
        return this;
    }

    /** @param value the file's path @return this */
    public DitaMetadataDto setFileName(String value) {
        this.fileName = value;
        return this;
    }

    /** @return the file's path */
    public String getFileName() {
        return fileName;
    }
}
