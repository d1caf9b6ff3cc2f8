package com.adobe.dxml.util;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;

/**
 * Checks baselines. A baseline is a version label on the map and its documents.
 */
public final class DynamicBaselineUtils {

    private static final DynamicBaselineUtils INSTANCE = new DynamicBaselineUtils();

    private DynamicBaselineUtils() {
    }

    /**
     * @return the shared instance
     */
    public static DynamicBaselineUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a line to the log when the map has no version with the baseline label.
     *
     * @param mapPath path of the map
     * @param baseline the version label
     * @param session the session
     * @param log the log
     * @throws RepositoryException on a repository failure
     */
    public void checkDynamicBaseline(String mapPath, String baseline, Session session, StringBuffer log)
            throws RepositoryException {
        boolean found = false;
        // A map that is not versionable has no version history to ask, so it counts as lacking the
        // label instead of reaching getVersionHistory, which would throw for it.
        if (session.getNode(mapPath).isNodeType("mix:versionable")) {
            VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(mapPath);
            found = history.hasVersionLabel(baseline);
        }
        // Nothing is written when the label exists; each missing baseline adds one line ending in
        // the platform line separator.
        if (!found) {
            log.append("Baseline ").append(baseline).append(" is not a version label of ").append(mapPath)
                    .append(System.lineSeparator());
        }
    }
}
