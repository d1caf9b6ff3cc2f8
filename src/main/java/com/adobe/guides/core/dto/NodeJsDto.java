package com.adobe.guides.core.dto;

/**
 * Everything the Node.js PDF engine is started with.
 */
public class NodeJsDto {

    /**
     * This is a plain holder. Nothing is validated, and nulls are stored as given.
     */
    private String diskNodeJsDirectory;
    /**
     * The empty string, not null, marks single-topic publishing.
     */
    private String diskDitaMapPath;
    private String outputDir;
    private String presetName;
    private String rhpjPath;
    private String nodeBinaryPath;
    private String buildJsPath;

    /**
     * @param diskNodeJsDirectory the folder the engine runs in
     * @return this
     */
    public NodeJsDto setDiskNodeJsDirectory(String diskNodeJsDirectory) {
        this.diskNodeJsDirectory = diskNodeJsDirectory;
        return this;
    }

    /**
     * @param diskDitaMapPath the map on disk, "" for single-topic publishing
     * @return this
     */
    public NodeJsDto setDiskDitaMapPath(String diskDitaMapPath) {
        this.diskDitaMapPath = diskDitaMapPath;
        return this;
    }

    /**
     * @param outputDir the output folder
     * @return this
     */
    public NodeJsDto setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    /**
     * @param presetName the preset name
     * @return this
     */
    public NodeJsDto setPresetName(String presetName) {
        this.presetName = presetName;
        return this;
    }

    /**
     * @param rhpjPath the PDF project file
     * @return this
     */
    public NodeJsDto setRhpjPath(String rhpjPath) {
        this.rhpjPath = rhpjPath;
        return this;
    }

    /**
     * @param nodeBinaryPath the node binary
     * @return this
     */
    public NodeJsDto setNodeBinaryPath(String nodeBinaryPath) {
        // The setters return this so calls can be chained.
        this.nodeBinaryPath = nodeBinaryPath;
        return this;
    }

    /**
     * @param buildJsPath the engine's build script
     * @return this
     */
    public NodeJsDto setBuildJsPath(String buildJsPath) {
        this.buildJsPath = buildJsPath;
        return this;
    }

    /**
     * @return the folder the engine runs in
     */
    public String getDiskNodeJsDirectory() {
        return diskNodeJsDirectory;
    }

    /**
     * @return the map on disk
     */
    public String getDiskDitaMapPath() {
        return diskDitaMapPath;
    }

    /**
     * @return the output folder
     */
    public String getOutputDir() {
        return outputDir;
    }

    /**
     * @return the preset name
     */
    public String getPresetName() {
        return presetName;
    }

    /**
     * @return the PDF project file
     */
    public String getRhpjPath() {
        return rhpjPath;
    }

    /**
     * @return the node binary
     */
    public String getNodeBinaryPath() {
        return nodeBinaryPath;
    }

    /**
     * @return the engine's build script
     */
    public String getBuildJsPath() {
        return buildJsPath;
    }
}
