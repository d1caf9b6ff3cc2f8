package com.adobe.fmdita.output;

import java.util.EnumMap;
import java.util.Map;

/**
 * The built-in DITA-OT settings per output type. CUSTOM and JSON use the custom transtype.
 */
public class OutputPresets {

    private final Map<OutputType, PresetProperties> presetsMap = new EnumMap<>(OutputType.class);

    /**
     * Creates the built-in settings.
     */
    public OutputPresets() {
        // HTML5 and AEMSITE have extension "" because their output is a folder; PDF and EPUB are
        // single files.
        presetsMap.put(OutputType.HTML5, new PresetProperties("html5", ""));
        presetsMap.put(OutputType.PDF, new PresetProperties("pdf", ".pdf"));
        presetsMap.put(OutputType.EPUB, new PresetProperties("epub", ".epub"));
        // CUSTOM and JSON get no entry, so a lookup for them returns null.
        presetsMap.put(OutputType.AEMSITE, new PresetProperties("dita", ""));
    }

    /**
     * @return the settings per output type
     */
    public Map<OutputType, PresetProperties> getPresetsMap() {
        return presetsMap;
    }
}
