package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the hrefs of a map's table of contents absolute.
 */
public class TOCAbsolutizeAdapter {

    private final String mapPath;

    /**
     * @param mapPath path of the map the hrefs are relative to
     */
    public TOCAbsolutizeAdapter(String mapPath) {
        this.mapPath = mapPath;
    }

    /**
     * @param entries the table of contents
     * @return a copy with absolute hrefs; web URLs and empty hrefs are kept
     */
    public List<MapTOCEntry> adapt(List<MapTOCEntry> entries) {
        List<MapTOCEntry> result = new ArrayList<>();
        for (MapTOCEntry entry : entries) {
            String href = entry.getHref();
            // Entries without a target, web URLs and absolute paths are kept unchanged; a null
            // href throws here.
            if (!href.isEmpty() && !PathUtils.isWebUrl(href) && !PathUtils.isAbsolutePath(href)) {
                String absolute = PathUtils.getAbsolutePath(mapPath, href);
                // When no absolute path can be made, the href stays as written rather than being
                // lost.
                href = absolute == null ? href : absolute;
            }
            // New entries and lists at every depth, so the input tree is left unchanged.
            result.add(new MapTOCEntry(href, entry.getFormat(), adapt(entry.getEntries())));
        }
        return result;
    }
}
