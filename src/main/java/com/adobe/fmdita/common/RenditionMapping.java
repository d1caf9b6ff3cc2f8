package com.adobe.fmdita.common;

import java.util.HashMap;

/**
 * Renditions to publish per mime type and output type: mime type, then output type name, then
 * rendition node name. Both maps start empty and are filled by the host.
 */
public final class RenditionMapping {

    /**
     * Product defaults.
     */
    public static final HashMap<String, HashMap<String, String>> remditionMapLibs = new HashMap<>();

    /**
     * Site overrides, applied after the product defaults.
     */
    public static final HashMap<String, HashMap<String, String>> remditionMapApps = new HashMap<>();

    /**
     * Holds only static maps; they are plain HashMaps shared by every caller and writable by any
     * of them.
     */
    private RenditionMapping() {
    }
}
