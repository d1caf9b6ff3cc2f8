package com.adobe.fmdita.output;

/**
 * The DITA-OT settings of one output type.
 */
public class PresetProperties {

    /**
     * The DITA-OT transtype.
     */
    public String ditaotTransType;

    /**
     * Extension of a single-file output, "" for a folder.
     */
    public String extension;

    /**
     * @param ditaotTransType the DITA-OT transtype
     * @param extension extension of a single-file output
     */
    public PresetProperties(String ditaotTransType, String extension) {
        // Public and not final, so a change made through OutputPresets.getPresetsMap() shows in
        // every later lookup on that instance.
        this.ditaotTransType = ditaotTransType;
        this.extension = extension;
    }
}
