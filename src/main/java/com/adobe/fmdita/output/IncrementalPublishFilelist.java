package com.adobe.fmdita.output;

import java.util.List;

/**
 * The files a user selected for incremental publishing, as repository paths.
 */
public class IncrementalPublishFilelist {

    private final List<String> fullMaps;
    private final List<String> topics;
    private final List<String> maps;

    /**
     * @param fullMaps maps published with all their dependencies
     * @param topics topics published with their dependencies
     * @param maps maps published without their dependencies
     */
    public IncrementalPublishFilelist(List<String> fullMaps, List<String> topics, List<String> maps) {
        // The three lists are kept and returned as given, not copied; a change through a getter
        // changes this object.
        this.fullMaps = fullMaps;
        this.topics = topics;
        this.maps = maps;
    }

    /**
     * @return maps published with all their dependencies
     */
    public List<String> getFullMaps() {
        return fullMaps;
    }

    /**
     * @return topics published with their dependencies
     */
    public List<String> getTopics() {
        return topics;
    }

    /**
     * @return maps published without their dependencies
     */
    public List<String> getMaps() {
        return maps;
    }
}
