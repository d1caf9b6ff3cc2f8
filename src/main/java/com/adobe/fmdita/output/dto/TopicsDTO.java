package com.adobe.fmdita.output.dto;

/**
 * A topic of a single-topic PDF publish: its repository path and its content.
 */
public class TopicsDTO {

    private final String path;
    private final String content;

    /**
     * @param path repository path of the topic
     * @param content the topic's XML text
     */
    public TopicsDTO(String path, String content) {
        // Content is held as text, not a parsed document; no value is checked, so nulls are kept.
        this.path = path;
        this.content = content;
    }

    /**
     * @return repository path of the topic
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic's XML text
     */
    public String getContent() {
        return content;
    }
}
