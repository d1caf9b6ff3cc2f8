package com.adobe.fmdita.ditacore;

import java.util.List;

/**
 * A topic reference in a map's table of contents, with the references nested in it.
 */
public class MapTOCEntry {

    private final String href;
    private final String format;
    private final List<MapTOCEntry> entries;

    /**
     * @param href the reference as written
     * @param format "ditamap", "dita", another format, or "" without a target
     * @param entries the nested entries
     */
    public MapTOCEntry(String href, String format, List<MapTOCEntry> entries) {
        this.href = href;
        this.format = format;
        // The list is kept as given, not copied; TOCExpandAdapter clears and refills it, so it
        // must be mutable.
        this.entries = entries;
    }

    /**
     * @return the reference
     */
    public String getHref() {
        return href;
    }

    /**
     * @return "ditamap", "dita", another format, or "" without a target
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the nested entries, never null
     */
    public List<MapTOCEntry> getEntries() {
        // Returns the stored list itself, so changes through it change this entry.
        return entries;
    }
}
