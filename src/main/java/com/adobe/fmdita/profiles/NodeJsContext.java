package com.adobe.fmdita.profiles;

/**
 * Settings of the Node.js PDF engine in a profile.
 */
public class NodeJsContext {

    /**
     * All final: a context cannot change after it is made.
     */
    private final long timeout;
    private final String tempPath;
    private final String nodeExtractPath;
    private final String nodeBinaryPath;
    private final String buildJsPath;

    /**
     * Package-private, so only this package creates contexts; no value is checked, so null or
     * empty paths are kept as given.
     */
    NodeJsContext(long timeout, String tempPath, String nodeExtractPath, String nodeBinaryPath, String buildJsPath) {
        this.timeout = timeout;
        this.tempPath = tempPath;
        this.nodeExtractPath = nodeExtractPath;
        this.nodeBinaryPath = nodeBinaryPath;
        this.buildJsPath = buildJsPath;
    }

    /**
     * @return time limit of a run, in seconds
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @return the folder under which each run gets its own folder
     */
    public String getTempPath() {
        return tempPath;
    }

    /**
     * @return the folder the engine runs in
     */
    public String getNodeExtractPath() {
        return nodeExtractPath;
    }

    /**
     * @return the node binary
     */
    public String getNodeBinaryPath() {
        return nodeBinaryPath;
    }

    /**
     * @return the engine's build script
     */
    public String getBuildJsPath() {
        return buildJsPath;
    }
}
