/*
 * Checks how a map document read from a repository node gives its key space and its table of
 * contents, and how the adapters reshape both. The keys map is stored once for the class before
 * any test runs. The key-space test reads it, and the guide map for comparison. The TOC test
 * passes the raw topicref tree through the absolutize adapter and then the expand adapter, once
 * keeping submap entries and once flattening them.
 */
package com.adobe.fmdita.ditacore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCExpandAdapter;
import com.adobe.fmdita.ot.Fixture;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapDocumentTest extends Fixture {

    /**
     * Lives in the sample folder, so its relative hrefs resolve against that folder, the same one
     * that holds the guide map and the topics.
     */
    private static final String KEYS = SAMPLE + "/keys.ditamap";

    @BeforeAll
    static void addMap() throws Exception {
        // One keydef defines k1 and k2 together. The map also holds an external-scope key, a key
        // with only link text, a mapref to the guide map, a topichead with a topicref, and a
        // resource-only topicref, so each kind is read back below.
        putAsset(session, KEYS, "<map><keydef keys=\"k1 k2\" href=\"topics/intro.dita#intro\"/>"
                + "<keydef keys=\"product\" href=\"topics/tasks.dita\"/>"
                + "<keydef keys=\"site\" href=\"https://example.com/\" scope=\"external\"/>"
                + "<keydef keys=\"text\"><topicmeta><linktext>Hello</linktext></topicmeta></keydef>"
                + "<mapref href=\"guide.ditamap\" format=\"ditamap\"/>"
                + "<topichead><topicmeta><navtitle>Head</navtitle></topicmeta><topicref href=\"topics/peer.xml\"/></topichead>"
                + "<topicref href=\"topics/overview.dita\" format=\"dita\" processing-role=\"resource-only\"/></map>");
    }

    @Test
    void keySpaceKeepsTheFirstDefinitionAcrossSubmaps() throws Exception {
        Map<String, Key> keys = new MapDocument(session.getNode(KEYS)).getKeySpace();
        // k2 shares its keydef with k1, so both get the href made absolute against the map's
        // folder, with the #intro fragment kept.
        assertEquals(SAMPLE + "/topics/intro.dita#intro", keys.get("k2").getHref());
        assertEquals(KEYS, keys.get("k1").getDitamap());
        assertEquals(SAMPLE + "/topics/tasks.dita", keys.get("product").getHref());
        // intro-key is not defined in this map; its owning map is the guide, reached through the
        // mapref, so keys of a submap join the key space.
        assertEquals(SAMPLE + "/guide.ditamap", keys.get("intro-key").getDitamap());
        // An external-scope href is kept as written rather than resolved against the folder.
        assertEquals("https://example.com/", keys.get("site").getHref());
        // A keydef with no href gives its link text as the key's content.
        assertEquals("Hello", keys.get("text").getContent());
        assertEquals("Widget", new MapDocument(session.getNode(MAP)).getKeySpace().get("product").getContent());

        Map<String, String> simple = new SimpleKeySpaceAdapter().adapt(keys);
        // The simple adapter maps each key to its href with the fragment dropped, so
        // ".../topics/intro.dita#intro" becomes ".../topics/intro.dita"; a key with no href, such
        // as text, gets no entry.
        assertEquals(SAMPLE + "/topics/intro.dita", simple.get("k1"));
        assertEquals(null, simple.get("text"));
    }

    @Test
    void tocIsTheTopicrefTreeWithSubmapsExpanded() throws Exception {
        List<MapTOCEntry> toc = new MapDocument(session.getNode(KEYS)).getTOC();
        // Only two top entries: the mapref with its href as written, and the topichead with an
        // empty href and format. The keydefs and the resource-only topicref give no entry.
        assertEquals(List.of("guide.ditamap", ""), toc.stream().map(MapTOCEntry::getHref).collect(Collectors.toList()));
        assertEquals(List.of("ditamap", ""), toc.stream().map(MapTOCEntry::getFormat).collect(Collectors.toList()));
        // The topicref under the topichead has no format attribute, yet it reports format dita.
        assertEquals("dita", toc.get(1).getEntries().get(0).getFormat());

        // The expand adapter is given the absolutized list, in which hrefs are full repository
        // paths like SAMPLE/guide.ditamap.
        List<MapTOCEntry> absolute = new TOCAbsolutizeAdapter(KEYS).adapt(toc);
        // With false, the submap entry stays and takes the guide's topicrefs as children: overview
        // with tasks nested below it, then a second child that holds details.
        List<MapTOCEntry> expanded = new TOCExpandAdapter(session, false).adapt(absolute);
        MapTOCEntry guide = expanded.get(0);
        assertEquals(SAMPLE + "/guide.ditamap", guide.getHref());
        assertEquals(SAMPLE + "/topics/overview.dita", guide.getEntries().get(0).getHref());
        assertEquals(SAMPLE + "/topics/tasks.dita", guide.getEntries().get(0).getEntries().get(0).getHref());
        assertEquals(SAMPLE + "/topics/details.dita", guide.getEntries().get(1).getEntries().get(0).getHref());

        // With true, the submap entry is replaced by its own entries, so overview becomes the
        // first top entry.
        List<MapTOCEntry> flat = new TOCExpandAdapter(session, true).adapt(new TOCAbsolutizeAdapter(KEYS).adapt(toc));
        assertEquals(SAMPLE + "/topics/overview.dita", flat.get(0).getHref());
    }
}
