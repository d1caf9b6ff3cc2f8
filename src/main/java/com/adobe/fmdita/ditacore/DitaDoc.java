package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.profiles.ProfileCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A parsed DITA document of the repository. A DOCTYPE's DTD is read from the repository,
 * relative to the document's folder, and each module relative to the DTD that declares it; what is
 * not there is read as empty.
 */
public class DitaDoc {

    private final Document document;
    private final String path;

    /**
     * Parses a document's original, or takes it from the cache.
     *
     * @param doc the document
     * @param cache parsed documents by path, or null
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the document is not well-formed
     * @throws IOException on a read failure
     */
    public DitaDoc(Node doc, ProfileCache cache)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        this.path = doc.getPath();
        // On a cache hit nothing is parsed, and every DitaDoc of that path shares the same
        // Document object.
        Document cached = cache == null ? null : cache.getDocument(path);
        this.document = cached != null ? cached : parse(doc, doc.getSession());
        // The document is stored even on a hit, where it just rewrites the same entry.
        if (cache != null) {
            cache.putDocument(path, document);
        }
    }

    /**
     * Parses the original of content, such as a version's frozen node, as the document at doc's
     * path.
     *
     * @param content the node holding the original
     * @param doc the document
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the document is not well-formed
     * @throws IOException on a read failure
     */
    public DitaDoc(Node content, Node doc)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        this.path = doc.getPath();
        // The text comes from content, but path is doc's, so DTDs and key targets resolve against
        // the live location, not the version store.
        this.document = parse(content, doc.getSession());
    }

    private Document parse(Node content, Session session)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler2 is an EntityResolver2, so the parser passes the base URI of the DTD that
        // declares an entity.
        builder.setEntityResolver(new DefaultHandler2() {
            @Override
            public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
                // Every external entity is routed to readDtd, which looks only in the repository.
                return readDtd(session, path, baseURI, systemId);
            }
        });
        // Only the original rendition is read; a node without one fails with
        // PathNotFoundException.
        try (InputStream in = content.getNode("jcr:content/renditions/original/jcr:content")
                .getProperty("jcr:data").getBinary().getStream()) {
            return builder.parse(in);
        }
    }

    /**
     * @param session the session
     * @param docPath path of the document
     * @param baseURI URI of the DTD that declares the entity, or null for the document's DTD
     * @param systemId the entity's system id
     * @return the entity read from the repository relative to the folder of the DTD that declares
     *         it, or of the document, else empty
     */
    public static InputSource readDtd(Session session, String docPath, String baseURI, String systemId) {
        try {
            // A module's baseURI is the file: URI set below, so its path is the declaring DTD's
            // repository path.
            String basePath = baseURI == null ? docPath : new URI(baseURI).getPath();
            // Resolves against the folder of basePath; e.g. "/c/t/a.dita" with "../dtd/topic.dtd"
            // gives "/c/dtd/topic.dtd", and a path above the root gives null.
            String dtdPath = PathUtils.isAbsolutePath(systemId) ? systemId : PathUtils.getAbsolutePath(basePath, systemId);
            String dataPath = dtdPath == null ? null : PathUtils.getDataNodeFromDAMPath(dtdPath) + "/jcr:data";
            if (dataPath != null && session.propertyExists(dataPath)) {
                InputSource source = new InputSource(session.getProperty(dataPath).getBinary().getStream());
                // This system id becomes the baseURI of the modules this DTD declares, so they
                // resolve relative to it; the URI constructor escapes characters such as spaces.
                source.setSystemId(new URI("file", null, dtdPath, null).toString());
                return source;
            }
        } catch (RepositoryException | URISyntaxException | RuntimeException e) {
            // not a repository path: read as empty
        }
        // An empty entity lets parsing go on when a DTD is not in the repository; its declarations
        // and attribute defaults are then absent.
        return new InputSource(new StringReader(""));
    }

    /**
     * @return the declared encoding, else UTF-8
     */
    public String getEncoding() {
        // getXmlEncoding is null when the XML declaration names no encoding.
        return document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8";
    }

    /**
     * @param filter the elements to look at
     * @param includeData whether object data values are references too
     * @return in document order, one reference per non-empty href, conref, keyref and conkeyref
     *         (and data) of each accepted element
     */
    public List<Reference> getReferences(Predicate<Element> filter, boolean includeData) {
        List<Reference> references = new ArrayList<>();
        // "*" lists every element, the root included, in document order.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (filter.test(element)) {
                // Within one element the order is href, conref, keyref, conkeyref, then data.
                addReference(references, element, "href", Reference.ReferenceType.HREF);
                addReference(references, element, "conref", Reference.ReferenceType.CONREF);
                addReference(references, element, "keyref", Reference.ReferenceType.KEYREF);
                addReference(references, element, "conkeyref", Reference.ReferenceType.CONKEYREF);
                if (includeData) {
                    addReference(references, element, "data", Reference.ReferenceType.DATA);
                }
            }
        }
        return references;
    }

    private static void addReference(List<Reference> references, Element element, String attribute,
            Reference.ReferenceType type) {
        // getAttribute gives "" for a missing attribute, so missing and empty attributes are both
        // skipped.
        if (!element.getAttribute(attribute).isEmpty()) {
            references.add(new Reference(element.getAttribute(attribute), type));
        }
    }

    /**
     * @return the absolute targets of the elements that define keys; web URLs are left out
     */
    public List<String> getKeyDefTargets() {
        List<String> targets = new ArrayList<>();
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String href = PathUtils.getURLWithoutBookmark(element.getAttribute("href"));
            // Only elements with non-empty keys and a local href count; relative hrefs resolve
            // against this document's folder.
            if (!element.getAttribute("keys").isEmpty() && !href.isEmpty() && !PathUtils.isWebUrl(href)) {
                targets.add(PathUtils.isAbsolutePath(href) ? href : PathUtils.getAbsolutePath(path, href));
            }
        }
        return targets;
    }

    /**
     * @return the parsed document, DOCTYPE kept
     */
    public Document getDocument() {
        return document;
    }
}
