package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.concrete.JcrResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A DITA map of the repository: its key space and its table of contents.
 */
public class MapDocument {

    /**
     * Used only for elements without a class attribute.
     */
    private static final List<String> TOPICREF_NAMES = Arrays.asList(
            "topicref", "mapref", "chapter", "appendix", "part", "topichead", "topicgroup");

    private final Node map;
    private final String baseline;

    /**
     * @param map the map
     */
    public MapDocument(Node map) {
        this(map, null);
    }

    /**
     * @param resource the map's resource
     * @param session the session
     */
    public MapDocument(JcrResource resource, Session session) {
        // The map is read at its current content.
        this(resource.getNode(), null);
    }

    /**
     * Reads the map and its submaps at the versions that carry a baseline label.
     *
     * @param map the map
     * @param baseline the version label, or null for the current content
     */
    public MapDocument(Node map, String baseline) {
        this.map = map;
        this.baseline = baseline;
    }

    private DitaDoc read(Node doc) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        // With a baseline, each map is read from its labelled version, falling back to live
        // content when it has none.
        String content = baseline == null ? doc.getPath() : DependencyParser.getVersionPath(doc, baseline);
        // doc is passed too, so relative paths resolve against the live location.
        return new DitaDoc(doc.getSession().getNode(content), doc);
    }

    /**
     * Keys of the map and its submaps; the first definition wins. Hrefs are absolute, web URLs
     * are kept.
     *
     * @return the keys by name
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when a map is not well-formed
     * @throws IOException on a read failure
     */
    public Map<String, Key> getKeySpace() throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        // Insertion order keeps keys in the order they were first defined.
        Map<String, Key> keys = new LinkedHashMap<>();
        Session session = map.getSession();
        LinkedList<String> maps = new LinkedList<>();
        Set<String> seen = new HashSet<>();
        maps.add(map.getPath());
        while (!maps.isEmpty()) {
            String mapPath = maps.poll();
            // seen stops maps that refer to each other from being read again; a submap that does
            // not exist is skipped silently.
            if (!seen.add(mapPath) || !session.nodeExists(mapPath)) {
                continue;
            }
            NodeList elements = read(session.getNode(mapPath)).getDocument().getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                String href = element.getAttribute("href");
                // Relative hrefs resolve against this map's folder; web URLs and absolute paths
                // stay as written.
                if (!href.isEmpty() && !PathUtils.isWebUrl(href) && !PathUtils.isAbsolutePath(href)) {
                    href = PathUtils.getAbsolutePath(mapPath, href);
                }
                // Splits on whitespace, so keys="a b" defines both, and a missing keys attribute
                // gives no keys.
                for (String key : StringUtils.split(element.getAttribute("keys"))) {
                    // putIfAbsent with breadth-first order makes the root map win over submaps and
                    // an earlier definition win over a later one.
                    keys.putIfAbsent(key, new Key(mapPath, href, keyText(element)));
                }
                String scope = element.getAttribute("scope");
                // href is null here only when a relative href climbed above the root.
                if ("ditamap".equals(getFormat(element)) && href != null && !"peer".equals(scope)
                        && !"external".equals(scope)) {
                    maps.add(PathUtils.getURLWithoutBookmark(href));
                }
            }
        }
        return keys;
    }

    private static String keyText(Element keydef) {
        for (org.w3c.dom.Node meta = keydef.getFirstChild(); meta != null; meta = meta.getNextSibling()) {
            // Local names are set because DitaDoc parses namespace-aware; the first keyword is
            // used, else the first linktext.
            if (meta instanceof Element && "topicmeta".equals(meta.getLocalName())) {
                for (String name : new String[] {"keyword", "linktext"}) {
                    NodeList list = ((Element) meta).getElementsByTagName(name);
                    if (list.getLength() > 0) {
                        return list.item(0).getTextContent().trim();
                    }
                }
            }
        }
        // A definition without such text gets "".
        return "";
    }

    /**
     * @return the topic reference tree, hrefs as written
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the map is not well-formed
     * @throws IOException on a read failure
     */
    public List<MapTOCEntry> getTOC() throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        // Only this map is read; submap references appear as entries and are not expanded.
        return getEntries(read(map).getDocument().getDocumentElement());
    }

    private static List<MapTOCEntry> getEntries(Element parent) {
        List<MapTOCEntry> entries = new ArrayList<>();
        // Only direct children are walked, so entries nested under a non-entry element are not
        // reached.
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && isTocEntry((Element) child)) {
                Element element = (Element) child;
                entries.add(new MapTOCEntry(element.getAttribute("href"), getFormat(element), getEntries(element)));
            }
        }
        return entries;
    }

    private static boolean isTocEntry(Element element) {
        // When a class attribute is present it decides alone; element names are consulted only
        // without one.
        boolean topicref = element.hasAttribute("class") ? Utils.hasClass(element, "map/topicref")
                : TOPICREF_NAMES.contains(element.getLocalName());
        return topicref && !Utils.hasClass(element, "mapgroup-d/keydef")
                && !"resource-only".equals(element.getAttribute("processing-role"));
    }

    private static String getFormat(Element element) {
        String href = PathUtils.getURLWithoutBookmark(element.getAttribute("href"));
        // Without an href the format is "" even when a format attribute is set.
        if (href.isEmpty()) {
            return "";
        }
        if (!element.getAttribute("format").isEmpty()) {
            return element.getAttribute("format");
        }
        String extension = FilenameUtils.getExtension(href).toLowerCase();
        // .xml counts as dita and other extensions are lower-cased, e.g. "a.ditamap#x" gives
        // "ditamap" and "img.PNG" gives "png".
        return extension.equals("xml") ? "dita" : extension;
    }
}
