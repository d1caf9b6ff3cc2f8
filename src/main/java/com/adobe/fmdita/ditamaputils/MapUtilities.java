package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.PathUtils;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Reads settings stored on a map.
 */
public final class MapUtilities {

    private MapUtilities() {
    }

    /**
     * @param session the session
     * @param mapPath path of the map
     * @param presetName name of the condition preset
     * @return the preset's DITAVAL path, "" when there is none or no preset is named
     * @throws RepositoryException on a repository failure
     */
    public static String getDitavalFromConditionalPreset(Session session, String mapPath, String presetName)
            throws RepositoryException {
        String path = PathUtils.appendPath(mapPath, "jcr:content/conditionpresets/" + presetName + "/ditavalPath");
        // An empty preset name gives "" without reading the repository, as does a preset without a
        // ditavalPath property; a null name throws.
        return !presetName.isEmpty() && session.propertyExists(path) ? session.getProperty(path).getString() : "";
    }
}
