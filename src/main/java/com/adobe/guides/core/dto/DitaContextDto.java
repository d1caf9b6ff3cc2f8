package com.adobe.guides.core.dto;

/**
 * The profile settings that a DITA-OT process is started with.
 */
public class DitaContextDto {

    /**
     * Each entry is NAME=value and is split at its first '='.
     */
    private String[] envVars;
    private String antScript;
    private String buildXML;
    /**
     * The entries are joined with the platform path separator into CLASSPATH.
     */
    private String[] libs;

    /**
     * @param envVars environment variables as NAME=value
     * @return this
     */
    public DitaContextDto setEnvVars(String[] envVars) {
        // The array is stored as given, not copied, so later changes to it show here.
        this.envVars = envVars;
        return this;
    }

    /**
     * @param antScript the ant launcher
     * @return this
     */
    public DitaContextDto setAntScript(String antScript) {
        this.antScript = antScript;
        return this;
    }

    /**
     * @param buildXML the build file
     * @return this
     */
    public DitaContextDto setBuildXML(String buildXML) {
        this.buildXML = buildXML;
        return this;
    }

    /**
     * @param libs class path entries
     * @return this
     */
    public DitaContextDto setLibs(String[] libs) {
        this.libs = libs;
        return this;
    }

    /**
     * @return environment variables as NAME=value
     */
    public String[] getEnvVars() {
        return envVars;
    }

    /**
     * @return the ant launcher
     */
    public String getAntScript() {
        return antScript;
    }

    /**
     * @return the build file
     */
    public String getBuildXML() {
        return buildXML;
    }

    /**
     * @return class path entries
     */
    public String[] getLibs() {
        return libs;
    }
}
