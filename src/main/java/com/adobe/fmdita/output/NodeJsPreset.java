package com.adobe.fmdita.output;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A Node.js PDF preset, read from its XML. A missing element reads as "" or false.
 */
public class NodeJsPreset {

    /**
     * Every getter reads the document on each call, so edits made through NodeJsPresetParser show
     * at once.
     */
    private final Document doc;

    /**
     * @param doc the preset XML
     */
    public NodeJsPreset(Document doc) {
        this.doc = doc;
    }

    private String text(String name) {
        NodeList list = doc.getElementsByTagName(name);
        // Only the first element of that name anywhere in the document counts; its text, nested
        // elements' text included, is trimmed.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /**
     * @return the output folder pattern
     */
    public String getOutputPath() {
        return text("outputPath");
    }

    /**
     * @return the file name pattern
     */
    public String getFileName() {
        return text("fileName");
    }

    /**
     * @return repository path of the template
     */
    public String getTemplatePath() {
        return text("template");
    }

    /**
     * @return none, ditaval or condition_preset
     */
    public String getConditionMode() {
        return text("conditionMode");
    }

    /**
     * @return repository path of the DITAVAL file
     */
    public String getDitavalPath() {
        // The element is named "ditaValPath" with a capital V, and matching is case-sensitive.
        return text("ditaValPath");
    }

    /**
     * @return name of the map's condition preset
     */
    public String getConditionPreset() {
        return text("conditionPreset");
    }

    /**
     * @return repository path of the XMP file
     */
    public String getXmpFilePath() {
        return text("xmpFilePath");
    }

    /**
     * @return the workflow to run after publishing
     */
    public String getPostPublishWorkflow() {
        return text("postPublishWorkflow");
    }

    /**
     * @return whether the baseline is published
     */
    public boolean getUseBaseline() {
        // Only "true", in any case, gives true; missing, empty or other text reads false.
        return Boolean.parseBoolean(text("useBaseline"));
    }

    /**
     * @return the baseline (version label) to publish
     */
    public String getBaseline() {
        return text("baseline");
    }

    /**
     * @return the baseline (version label) to compare with
     */
    public String getDiffBaseline() {
        return text("diffBaseline");
    }

    /**
     * @return whether a PDF is made per topic
     */
    public boolean isSplitPublishing() {
        // Like useBaseline, only "true", in any case, turns this on.
        return Boolean.parseBoolean(text("splitPdf"));
    }
}
