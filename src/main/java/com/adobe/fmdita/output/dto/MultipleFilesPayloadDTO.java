package com.adobe.fmdita.output.dto;

import java.util.List;

/**
 * The payload of a single-topic PDF publish.
 */
public class MultipleFilesPayloadDTO {

    private final List<TopicsDTO> topics;
    /**
     * The only field that is not final, so references can be replaced after topics and the table
     * of contents are set.
     */
    private List<String> references;
    private final String toc;

    /**
     * @param topics the topics with their content
     * @param references repository paths of the files the topics use
     * @param toc the table of contents
     */
    public MultipleFilesPayloadDTO(List<TopicsDTO> topics, List<String> references, String toc) {
        // All values are kept as given, not copied; changes to the lists show here.
        this.topics = topics;
        this.references = references;
        this.toc = toc;
    }

    /**
     * @return the topics with their content
     */
    public List<TopicsDTO> getTopics() {
        return topics;
    }

    /**
     * @return repository paths of the files the topics use
     */
    public List<String> getReferences() {
        return references;
    }

    /**
     * @param references repository paths of the files the topics use
     */
    public void setReferences(List<String> references) {
        this.references = references;
    }

    /**
     * @return the table of contents
     */
    public String getToc() {
        return toc;
    }
}
