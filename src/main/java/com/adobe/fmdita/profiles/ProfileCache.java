package com.adobe.fmdita.profiles;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * An executor's cache of parsed documents by repository path.
 */
public class ProfileCache {

    /**
     * A plain HashMap with no locking; documents are returned as stored, so a change to one shows
     * on every later get.
     */
    private final Map<String, Document> documents = new HashMap<>();

    /**
     * @param path repository path of a document
     * @return the parsed document, or null
     */
    public Document getDocument(String path) {
        return documents.get(path);
    }

    /**
     * @param path repository path of a document
     * @param document the parsed document
     */
    public void putDocument(String path, Document document) {
        // Putting a path again replaces its document.
        documents.put(path, document);
    }
}
