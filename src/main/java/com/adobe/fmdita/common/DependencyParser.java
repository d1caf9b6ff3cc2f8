package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.service.Job;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Collects the dependencies of a map as they stand in a baseline: each document is read at its
 * version that carries the baseline label.
 */
public class DependencyParser {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final Node ditamap;
    private final Job job;
    private final ReferenceList referenceList = new ReferenceList();

    /**
     * @param ditamap the map
     * @param job the running job, or null
     */
    public DependencyParser(Node ditamap, Job job) {
        this.ditamap = ditamap;
        this.job = job;
    }

    /**
     * @param node a document
     * @param label a version label
     * @return path of the frozen node of the labelled version, or the node's path when it has none
     * @throws RepositoryException on a repository failure
     */
    public static String getVersionPath(Node node, String label) throws RepositoryException {
        // Both a non-versionable node and a versionable one without the label fall back to the
        // live path, so the caller then reads current content.
        if (node.isNodeType("mix:versionable")) {
            VersionHistory history = node.getSession().getWorkspace().getVersionManager().getVersionHistory(node.getPath());
            if (history.hasVersionLabel(label)) {
                return history.getVersionByLabel(label).getFrozenNode().getPath();
            }
        }
        return node.getPath();
    }

    /**
     * Walks breadth-first from the map through href, conref and key references, reading each
     * document at its labelled version. Non-DITA targets such as images are kept as leaves.
     *
     * @param baseline the version label
     * @param referrerMap filled with target file to ";"-joined referring files
     * @return live path to the path of the content to publish
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the map is not well-formed
     * @throws IOException on a read failure
     */
    public HashMap<String, String> bfsTraversalUsingBaseline(String baseline, HashMap<String, String> referrerMap)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        Session session = ditamap.getSession();
        Map<String, String> keySpace = new SimpleKeySpaceAdapter().adapt(new MapDocument(ditamap, baseline).getKeySpace());
        HashMap<String, String> result = new HashMap<>();
        LinkedList<String> documents = new LinkedList<>();
        documents.add(ditamap.getPath());
        // The map's entry goes in before the loop because every queued path must already have its
        // content path in result for the parse below.
        result.put(ditamap.getPath(), getVersionPath(ditamap, baseline));
        while (!documents.isEmpty()) {
            String docPath = documents.poll();
            // Checked once per document, so a cancel takes effect between parses.
            Job.cancelIfRequired(job);
            Node doc = session.getNode(docPath);
            DitaDoc ditaDoc;
            try {
                // Content comes from the labelled version, but doc gives the live path that
                // relative references and DTDs resolve against.
                ditaDoc = new DitaDoc(session.getNode(result.get(docPath)), doc);
            } catch (SAXException | IOException e) {
                // A document that does not parse is logged and skipped: its references are not
                // followed, but its own entry stays in the result.
                log.error("Failed to parse document {}. Exception: {}", docPath, e.getMessage());
                continue;
            }
            // getAttribute gives "" for a missing scope, so elements without one are kept; only
            // peer and external references are dropped.
            List<Reference> references = ditaDoc.getReferences(
                    e -> !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external"), false);
            referenceList.populateKeyDefTargets(ditaDoc.getKeyDefTargets());
            referenceList.populateTargetLists(references, doc);
            for (Reference reference : references) {
                String value = reference.getValue();
                String target;
                if (reference.isKeyBased()) {
                    // Only the key name before the first '/' is looked up, e.g. "logo/img" looks
                    // up "logo"; an undefined key gives null and is skipped below.
                    target = keySpace.get(StringUtils.substringBefore(value, "/"));
                } else if (PathUtils.isWebUrl(value) || PathUtils.getURLWithoutBookmark(value).isEmpty()) {
                    continue;
                } else {
                    target = PathUtils.getResolvedRelativePath(doc, value);
                }
                // Key targets can still be web URLs because the key space keeps them.
                if (target == null || PathUtils.isWebUrl(target) || !session.nodeExists(target)) {
                    continue;
                }
                Node node = session.getNode(target);
                // An href is followed only to a dam:Asset node; conrefs and key references are
                // followed whatever the node type.
                if (reference.getType() == Reference.ReferenceType.HREF && !node.isNodeType("dam:Asset")) {
                    continue;
                }
                // Each referring document is recorded once per target, joined by ';', e.g.
                // "/a.dita;/b.dita".
                String referrers = referrerMap.get(target);
                if (referrers == null) {
                    referrerMap.put(target, docPath);
                } else if (!referrers.contains(docPath)) {
                    referrerMap.put(target, referrers + ";" + docPath);
                }
                // Adding and queueing each target only once keeps documents that refer to each
                // other from being walked again.
                if (!result.containsKey(target)) {
                    result.put(target, getVersionPath(node, baseline));
                    // Only DITA extensions are queued for parsing; other targets, such as images,
                    // stay leaves with their version path.
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(target).toLowerCase())) {
                        documents.add(target);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the href and conref targets met by the last traversal
     */
    public ReferenceList getReferenceList() {
        return referenceList;
    }
}
