package com.adobe.guides.core.dto;

/**
 * Everything the DITA-OT command line is built from.
 */
public class DitaOtDetailsDto {

    private DitaContextDto ditaOtContext;
    private String diskDitaOTDirectory;
    private String diskDitaMapPath;
    private String diskDitaValPath;
    private String outputDir;
    private String outputTypeStr;
    private String ditaotargs;
    private String osCmdArgs;
    private String errorFile;
    private String diskUniqueDirectory;
    private String outputPathFile;
    private String itemSeparator;

    /** @param value the profile settings @return this */
    public DitaOtDetailsDto ditaOtContext(DitaContextDto value) {
        this.ditaOtContext = value;
        return this;
    }

    /** @param value the DITA-OT folder @return this */
    public DitaOtDetailsDto diskDitaOTDirectory(String value) {
        this.diskDitaOTDirectory = value;
        return this;
    }

    /** @param value the map on disk @return this */
    public DitaOtDetailsDto diskDitaMapPath(String value) {
        this.diskDitaMapPath = value;
        return this;
    }

    /** @param value the DITAVAL files on disk, or null @return this */
    public DitaOtDetailsDto diskDitaValPath(String value) {
        this.diskDitaValPath = value;
        return this;
    }

    /** @param value the output folder @return this */
    public DitaOtDetailsDto outputDir(String value) {
        this.outputDir = value;
        return this;
    }

    /** @param value the transtype @return this */
    public DitaOtDetailsDto outputTypeStr(String value) {
        this.outputTypeStr = value;
        return this;
    }

    /** @param value extra arguments @return this */
    public DitaOtDetailsDto ditaotargs(String value) {
        this.ditaotargs = value;
        return this;
    }

    /** @param value the command template @return this */
    public DitaOtDetailsDto osCmdArgs(String value) {
        this.osCmdArgs = value;
        return this;
    }

    /** @param value the log file @return this */
    public DitaOtDetailsDto errorFile(String value) {
        this.errorFile = value;
        return this;
    }

    /** @param value the folder of this run @return this */
    public DitaOtDetailsDto diskUniqueDirectory(String value) {
        this.diskUniqueDirectory = value;
        return this;
    }

    /** @param value the file DITA-OT writes the output location to @return this */
    public DitaOtDetailsDto outputPathFile(String value) {
        this.outputPathFile = value;
        return this;
    }

    /** @param value the separator of the command template @return this */
    public DitaOtDetailsDto itemSeparator(String value) {
        this.itemSeparator = value;
        return this;
    }

    /** @return the profile settings */
    public DitaContextDto getDitaOtContext() {
        return ditaOtContext;
    }

    /** @return the DITA-OT folder */
    public String getDiskDitaOTDirectory() {
        return diskDitaOTDirectory;
    }

    /** @return the map on disk */
    public String getDiskDitaMapPath() {
        return diskDitaMapPath;
    }

    /** @return the DITAVAL files on disk, or null */
    public String getDiskDitaValPath() {
        return diskDitaValPath;
    }

    /** @return the output folder */
    public String getOutputDir() {
        return outputDir;
    }

    /** @return the transtype */
    public String getOutputTypeStr() {
        return outputTypeStr;
    }

    /** @return extra arguments */
    public String getDitaotargs() {
        return ditaotargs;
    }

    /** @return the command template */
    public String getOsCmdArgs() {
        return osCmdArgs;
    }

    /** @return the log file */
    public String getErrorFile() {
        return errorFile;
    }

    /** @return the folder of this run */
    public String getDiskUniqueDirectory() {
        return diskUniqueDirectory;
    }

    /** @return the file DITA-OT writes the output location to */
    public String getOutputPathFile() {
        return outputPathFile;
    }

    /** @return the separator of the command template */
    public String getItemSeparator() {
        return itemSeparator;
    }
}
