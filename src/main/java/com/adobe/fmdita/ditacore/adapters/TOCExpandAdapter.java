package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Puts the table of contents of each submap into the entry that references it.
 */
public class TOCExpandAdapter {

    private final Session session;
    private final boolean removeMapEntries;

    /**
     * @param session the session
     * @param removeMapEntries whether a submap's entry is replaced by the submap's entries
     */
    public TOCExpandAdapter(Session session, boolean removeMapEntries) {
        this.session = session;
        this.removeMapEntries = removeMapEntries;
    }

    /**
     * @param entries a table of contents with absolute hrefs
     * @return the table of contents with each "ditamap" entry expanded
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when a submap is not well-formed
     * @throws IOException on a read failure
     */
    public List<MapTOCEntry> adapt(List<MapTOCEntry> entries)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        List<MapTOCEntry> result = new ArrayList<>();
        for (MapTOCEntry entry : entries) {
            // Children are expanded first, so submaps are expanded at every depth; adapt always
            // returns a new list, so adding to it is allowed.
            List<MapTOCEntry> children = adapt(entry.getEntries());
            if (entry.getFormat().equals("ditamap")) {
                // The bookmark is cut because session.getNode takes a repository path; the href
                // must already be absolute.
                String mapPath = PathUtils.getURLWithoutBookmark(entry.getHref());
                MapDocument submap = new MapDocument(session.getNode(mapPath));
                // The submap's hrefs are made absolute against the submap itself, not this map,
                // before its own submaps are expanded.
                children.addAll(adapt(new TOCAbsolutizeAdapter(mapPath).adapt(submap.getTOC())));
            }
            // The submap's entry disappears and its children, its own first and then the submap's,
            // take its place at this level.
            if (removeMapEntries && entry.getFormat().equals("ditamap")) {
                result.addAll(children);
            } else {
                // The input entry is changed in place: its list is cleared and refilled with the
                // expanded children.
                entry.getEntries().clear();
                entry.getEntries().addAll(children);
                result.add(entry);
            }
        }
        return result;
    }
}
