package com.adobe.fmdita.postprocess.version;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

/**
 * Reads the content of a version of an asset.
 */
public final class PostProcessVersion {

    private PostProcessVersion() {
    }

    /**
     * @param asset the asset
     * @param version a version of the asset
     * @return the original's bytes in that version
     * @throws RepositoryException on a repository failure
     */
    public static InputStream getVersion(Node asset, Version version) throws RepositoryException {
        // Reads the version's frozen copy, so later edits to the asset do not show; a version
        // without that path throws PathNotFoundException.
        return version.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream();
    }
}
