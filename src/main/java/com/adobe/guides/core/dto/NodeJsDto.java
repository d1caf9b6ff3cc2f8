package com.adobe.guides.core.dto;

/**
 * Everything the Node.js PDF engine is started with.
 */
public class NodeJsDto {

    private String diskNodeJsDirectory;
    private String diskDitaMapPath;
    private String outputDir;
    private String presetName;
    private String rhpjPath;
    private String nodeBinaryPath;
    private String buildJsPath;

    /** @param value the folder the engine runs in @return this */
    public NodeJsDto setDiskNodeJsDirectory(String value) {
        this.diskNodeJsDirectory = value;
        return this;
    }

    /** @param value the map on disk, "" for single-topic publishing @return this */
    public NodeJsDto setDiskDitaMapPath(String value) {
        this.diskDitaMapPath = value;
        return this;
    }

    /** @param value the output folder @return this */
    public NodeJsDto setOutputDir(String value) {
        this.outputDir = value;
        return this;
    }

    /** @param value the preset name @return this */
    public NodeJsDto setPresetName(String value) {
        this.presetName = value;
        return this;
    }

    /** @param value the PDF project file @return this */
    public NodeJsDto setRhpjPath(String value) {
        this.rhpjPath = value;
        return this;
    }

    /** @param value the node binary @return this */
    public NodeJsDto setNodeBinaryPath(String value) {
        this.nodeBinaryPath = value;
        return this;
    }

    /** @param value the engine's build script @return this */
    public NodeJsDto setBuildJsPath(String value) {
        this.buildJsPath = value;
        return this;
    }

    /** @return the folder the engine runs in */
    public String getDiskNodeJsDirectory() {
        return diskNodeJsDirectory;
    }

    /** @return the map on disk */
    public String getDiskDitaMapPath() {
        return diskDitaMapPath;
    }

    /** @return the output folder */
    public String getOutputDir() {
        return outputDir;
    }

    /** @return the preset name */
    public String getPresetName() {
        return presetName;
    }

    /** @return the PDF project file */
    public String getRhpjPath() {
        return rhpjPath;
    }

    /** @return the node binary */
    public String getNodeBinaryPath() {
        return nodeBinaryPath;
    }

    /** @return the engine's build script */
    public String getBuildJsPath() {
        return buildJsPath;
    }
}
