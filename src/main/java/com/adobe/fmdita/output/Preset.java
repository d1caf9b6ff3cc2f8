package com.adobe.fmdita.output;

/**
 * The settings of one output of a map, as the executors read them.
 */
public class Preset {

    /** Repository paths of the DITAVAL files, or null. */
    public String[] ditaValPathList;
    /** Path of the output history node of this run. */
    public String outputHistoryPath;
    /** Whether site output also makes a PDF per topic. */
    public Boolean generateSplitPDF = false;
    /** DITA-OT transtype of custom and JSON output. */
    public String customTransName = "";
    /** Whether to publish the versions that carry the baseline label. */
    public Boolean useBaseline = false;
    /** The baseline (version label) to publish. */
    public String baselineName;
    /** Metadata properties to write for each published file. */
    public String[] metadataList;
    /** Extra DITA-OT arguments. */
    public String ditaOtCmdArgs = "";
    /** Name of the output, which names its Node.js preset. */
    public String outputName;
    /** The output type. */
    public OutputType outputType;
    /** Repository path of the PDF template. */
    public String templatePath;
    /** Where the output goes. */
    public String targetPath;
    /** File name of the output. */
    public String fileName;
    /** Repository path of the XMP file. */
    public String xmpFilePath;
    /** Whether a workflow runs after publishing. */
    public boolean performPostPublish;
    /** The workflow that runs after publishing. */
    public String postPublishWorkflow;
}
