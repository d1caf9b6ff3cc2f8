package com.adobe.fmdita.uuid.concrete;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

/**
 * A document of the repository, read through its reader.
 */
public class JcrResource {

    /**
     * This is the path from an asset node to the content node of its original rendition.
     */
    private static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";

    private final Node node;
    private final DdcReader ddcReader;

    /**
     * @param node the document
     */
    public JcrResource(Node node) {
        this.node = node;
        // The reader starts without a converter, so reads return raw bytes until a converter is
        // set on getDdc_reader().
        this.ddcReader = new DdcReader(node);
    }

    /**
     * @return the document
     */
    public Node getNode() {
        return node;
    }

    /**
     * @return the reader the content passes through
     */
    public DdcReader getDdc_reader() {
        return ddcReader;
    }

    /**
     * @return the document's original
     * @throws RepositoryException on a repository failure
     * @throws IOException on a read failure
     */
    public InputStream readResourceAsStream() throws RepositoryException, IOException {
        // The bytes pass through the reader, so a converter set on it rewrites references here.
        return ddcReader.read(node.getNode(ORIGINAL).getProperty("jcr:data").getBinary().getStream());
    }

    /**
     * @param version a version of the document
     * @return the original in that version
     * @throws RepositoryException on a repository failure
     * @throws IOException on a read failure
     */
    public InputStream readVersionAsStream(Version version) throws RepositoryException, IOException {
        // A frozen node mirrors the document's structure, so the same relative path reaches the
        // versioned original.
        return ddcReader.read(version.getFrozenNode().getNode(ORIGINAL).getProperty("jcr:data").getBinary().getStream());
    }
}
