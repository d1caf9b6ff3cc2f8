package com.adobe.guides.core.dto;

/**
 * Everything the DITA-OT command line is built from.
 */
public class DitaOtDetailsDto {

    /**
     * The ant script and build file are resolved against the DITA-OT folder when relative.
     */
    private DitaContextDto ditaOtContext;
    private String diskDitaOTDirectory;
    private String diskDitaMapPath;
    /**
     * A null or empty value adds no -Dargs.filter argument.
     */
    private String diskDitaValPath;
    private String outputDir;
    private String outputTypeStr;
    /**
     * The extra arguments are split on white space, with double quotes grouping words, and
     * appended last.
     */
    private String ditaotargs;
    /**
     * The "%s" slots are filled in a fixed order: ant script, build file, map, transtype, DITA-OT
     * folder, run folder, output folder, log file, output location file. The template must use
     * them in that order.
     */
    private String osCmdArgs;
    private String errorFile;
    /**
     * This is also the working directory of the process.
     */
    private String diskUniqueDirectory;
    /**
     * A relative path is resolved against the run folder.
     */
    private String outputPathFile;
    /**
     * The separator is matched literally, not as a regular expression.
     */
    private String itemSeparator;

    /**
     * @param ditaOtContext the profile settings
     * @return this
     */
    public DitaOtDetailsDto ditaOtContext(DitaContextDto ditaOtContext) {
        this.ditaOtContext = ditaOtContext;
        return this;
    }

    /**
     * @param diskDitaOTDirectory the DITA-OT folder
     * @return this
     */
    public DitaOtDetailsDto diskDitaOTDirectory(String diskDitaOTDirectory) {
        this.diskDitaOTDirectory = diskDitaOTDirectory;
        return this;
    }

    /**
     * @param diskDitaMapPath the map on disk
     * @return this
     */
    public DitaOtDetailsDto diskDitaMapPath(String diskDitaMapPath) {
        this.diskDitaMapPath = diskDitaMapPath;
        return this;
    }

    /**
     * @param diskDitaValPath the DITAVAL files on disk, or null
     * @return this
     */
    public DitaOtDetailsDto diskDitaValPath(String diskDitaValPath) {
        this.diskDitaValPath = diskDitaValPath;
        return this;
    }

    /**
     * @param outputDir the output folder
     * @return this
     */
    public DitaOtDetailsDto outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    /**
     * @param outputTypeStr the transtype
     * @return this
     */
    public DitaOtDetailsDto outputTypeStr(String outputTypeStr) {
        this.outputTypeStr = outputTypeStr;
        return this;
    }

    /**
     * @param ditaotargs extra arguments
     * @return this
     */
    public DitaOtDetailsDto ditaotargs(String ditaotargs) {
        this.ditaotargs = ditaotargs;
        return this;
    }

    /**
     * @param osCmdArgs the command template
     * @return this
     */
    public DitaOtDetailsDto osCmdArgs(String osCmdArgs) {
        this.osCmdArgs = osCmdArgs;
        return this;
    }

    /**
     * @param errorFile the log file
     * @return this
     */
    public DitaOtDetailsDto errorFile(String errorFile) {
        this.errorFile = errorFile;
        return this;
    }

    /**
     * @param diskUniqueDirectory the folder of this run
     * @return this
     */
    public DitaOtDetailsDto diskUniqueDirectory(String diskUniqueDirectory) {
        this.diskUniqueDirectory = diskUniqueDirectory;
        return this;
    }

    /**
     * @param outputPathFile the file DITA-OT writes the output location to
     * @return this
     */
    public DitaOtDetailsDto outputPathFile(String outputPathFile) {
        this.outputPathFile = outputPathFile;
        return this;
    }

    /**
     * @param itemSeparator the separator of the command template
     * @return this
     */
    public DitaOtDetailsDto itemSeparator(String itemSeparator) {
        this.itemSeparator = itemSeparator;
        return this;
    }

    /**
     * @return the profile settings
     */
    public DitaContextDto getDitaOtContext() {
        return ditaOtContext;
    }

    /**
     * @return the DITA-OT folder
     */
    public String getDiskDitaOTDirectory() {
        return diskDitaOTDirectory;
    }

    /**
     * @return the map on disk
     */
    public String getDiskDitaMapPath() {
        return diskDitaMapPath;
    }

    /**
     * @return the DITAVAL files on disk, or null
     */
    public String getDiskDitaValPath() {
        return diskDitaValPath;
    }

    /**
     * @return the output folder
     */
    public String getOutputDir() {
        return outputDir;
    }

    /**
     * @return the transtype
     */
    public String getOutputTypeStr() {
        return outputTypeStr;
    }

    /**
     * @return extra arguments
     */
    public String getDitaotargs() {
        return ditaotargs;
    }

    /**
     * @return the command template
     */
    public String getOsCmdArgs() {
        return osCmdArgs;
    }

    /**
     * @return the log file
     */
    public String getErrorFile() {
        return errorFile;
    }

    /**
     * @return the folder of this run
     */
    public String getDiskUniqueDirectory() {
        return diskUniqueDirectory;
    }

    /**
     * @return the file DITA-OT writes the output location to
     */
    public String getOutputPathFile() {
        return outputPathFile;
    }

    /**
     * @return the separator of the command template
     */
    public String getItemSeparator() {
        return itemSeparator;
    }
}
