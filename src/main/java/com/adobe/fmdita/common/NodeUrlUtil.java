package com.adobe.fmdita.common;

/**
 * Builds repository paths.
 */
public final class NodeUrlUtil {

    private NodeUrlUtil() {
    }

    /**
     * @param path a node path
     * @return the path of its jcr:content child
     */
    public static String appendJCRContent(String path) {
        // e.g. "/content/dam/a.dita" gives "/content/dam/a.dita/jcr:content".
        return appendPath(path, "jcr:content");
    }

    /**
     * @param first a path
     * @param second a path to append
     * @return both joined by one slash
     */
    public static String appendPath(String first, String second) {
        return PathUtils.appendPath(first, second);
    }
}
