package com.adobe.fmdita.profiles;

/**
 * Settings of DITA-OT in a profile.
 */
public class DitaOtContext {

    /** Environment variables of the DITA-OT process, as NAME=value. */
    public String[] envVars;
    /** The ant launcher, relative to the DITA-OT folder or absolute. */
    public String antScript;
    /** The build file, relative to the DITA-OT folder or absolute. */
    public String buildXML;
    /** The folder holding the DITA-OT folder. */
    public String extractPath;
    /** The folder under which each run gets its own folder. */
    public String tempPath;
    /** Extra arguments of PDF output. */
    public String pdfArgs;
    /** Arguments of site output, such as the ant targets to run. */
    public String siteArgs;
    /** Time limit of a DITA-OT run, in seconds. */
    public long timeout;
    /**
     * Package-private, so only this package sets it.
     */
    String[] libs;

    /**
     * @return class path entries of the DITA-OT process
     */
    public String[] getLibs() {
        // Returns the array itself, not a copy, so changes to it change this context.
        return libs;
    }
}
