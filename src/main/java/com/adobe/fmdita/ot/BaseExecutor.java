package com.adobe.fmdita.ot;

import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCExpandAdapter;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.DitaMetadataPropertyDto;
import com.adobe.guides.core.service.MetadataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 *
 * BaseExecutor holds the functionality shared by the publishing executors.
 *
 */
public class BaseExecutor {

    /**
     * Created per runtime class, so log entries carry the subclass name rather than BaseExecutor.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected String ditaMapRepoPath = null;
    protected String[] ditaValRepoPath = null;
    protected StringBuffer logBuffer = null;
    protected String outputHistoryPath = null;
    protected Boolean generateSplitPDF = null;
    protected String customTransName = null;
    protected OutputPresets outputpresets = new OutputPresets();
    protected Boolean useBaseline = null;
    protected String baselineName = null;
    protected PublishThreadManager publishThreadManager; // Thread manager instance
    protected String commonAncestor;
    protected String propArgs;
    protected String errorfile;
    protected String diskUniqueDirectory; // local workspace directory to hold files from repo
    protected IncrementalPublishFilelist fileList;
    protected int processExitValue;
    protected JobInfo executorJobInfo;
    protected Map<String, String> topicPDFMap;
    /**
     * Filled by subclasses; stays null until then, so getDepMap and updateMetadate depend on it
     * being set first.
     */
    protected HashMap<String, String> depMap; //all dependencies of each map
    /**
     * Each value is a ";"-joined list of the files that reference the key file, built up by
     * getFullDependencies.
     */
    protected HashMap<String, String> referrerMap; //all referrers of each map
    protected ProfileCache cache;
    /**
     * Read by getoutputLocation from the temp directory after the transformation has run.
     */
    protected static final String OUTPUTPATHFILE = "outputPath.txt"; // file containing output path by ot plugin
    protected ReferenceList referenceList;

    public static final int PREPROCESS = 1;
    public static final int PDF = 2;
    public static final int RESPONSIVE = 3;
    public static final String WINDOWS_SEPERATOR = ";";
    public static final String LINUX_SEPERATOR = ":";
    public static final String JAVA_HOME = "JAVA_HOME";
    protected List<String> userFiles;
    protected List<String> allFiles;
    protected String slingHome;
    protected Job job;
    protected Session session;

    /**
     * Construct a BaseExecutor
     */
    public BaseExecutor() {
        // instiate all the parameters to their respective default.
        cache = new ProfileCache();
        userFiles = new ArrayList<>();
        allFiles = new ArrayList<>();
        referenceList = new ReferenceList();
        referrerMap = new HashMap<>();
        logBuffer = new StringBuffer();
    }

    /**
     * Construct a BaseExecutor with the given publish settings
     */
    public BaseExecutor(String mapPath,
            String[] ditaValPathList,
            Boolean generateSplitPDF, PublishThreadManager publishThreadManager,
            String outputHistoryPath, String customTransName, Boolean useBaseline,
            String baselineName, Map<String, Object> propList, Session session) {

        this.ditaMapRepoPath = mapPath;
        this.ditaValRepoPath = ditaValPathList;
        this.session = session;
        this.logBuffer = new StringBuffer("");
        this.publishThreadManager = publishThreadManager;
        this.outputHistoryPath = outputHistoryPath;
        this.generateSplitPDF = generateSplitPDF;
        this.topicPDFMap = null;
        this.customTransName = customTransName;
        this.useBaseline = useBaseline;
        this.baselineName = baselineName;
        this.cache = new ProfileCache();
        this.propArgs = this.getPropArgs(propList);
        this.userFiles = new ArrayList<>();
        this.allFiles = new ArrayList<>();
        this.referenceList = new ReferenceList();
        this.referrerMap = new HashMap<>();
    }

    /**
     * Takes the per-output settings from the preset. output and propList must both be non-null.
     */
    public BaseExecutor(String mapPath,
            PublishThreadManager publishThreadManager, Map<String, Object> propList, Session session, Preset output) {

        this.ditaMapRepoPath = mapPath;
        this.ditaValRepoPath = output.ditaValPathList;
        this.session = session;
        this.logBuffer = new StringBuffer("");
        this.publishThreadManager = publishThreadManager;
        this.outputHistoryPath = output.outputHistoryPath;
        this.generateSplitPDF = output.generateSplitPDF;
        this.topicPDFMap = null;
        this.customTransName = output.customTransName;
        this.useBaseline = output.useBaseline;
        this.baselineName = output.baselineName;
        this.cache = new ProfileCache();
        this.propArgs = this.getPropArgs(propList);
        this.userFiles = new ArrayList<>();
        this.allFiles = new ArrayList<>();
        this.referenceList = new ReferenceList();
        this.referrerMap = new HashMap<>();
        this.metadataList = output.metadataList;
    }

    /**
     * @return the diskUniqueDirectory
     */
    public String getTempOutputDirectoryPath() {
        return diskUniqueDirectory;
    }

    /**
     * @return the processExitValue
     */
    public int getExitValue() {
        return processExitValue;
    }

    /**
     * @return the depMap
     */
    public HashMap<String, String> getDepMap() {
        return depMap;
    }

    /**
     * @return the referrerMap
     */
    public HashMap<String, String> getReferrerMap() {
        return referrerMap;
    }

    /**
     * Get log messages from the executor
     *
     * @return the log messages
     */
    public String getError() {
        return logBuffer.toString();
    }

    /**
     * @return the ditaMapRepoPath
     */
    public String getDitaMapRepoPath() {
        return ditaMapRepoPath;
    }

    /**
     * Resets logBuffer of BaseExecutor object
     */
    public void clearErrors() {
        this.logBuffer.setLength(0);
    }

    /**
     * Set the fileList that the user has selected for incremental publish
     *
     * @param topics
     */
    public void setFileListForPublish(IncrementalPublishFilelist topics) {
        this.fileList = topics;
    }

    /**
     * @return the fileList
     */
    public List<String> getFileListForPublish() {
        return this.userFiles;
    }

    /**
     * Get all maps/topics referenced by a topic.
     *
     * @param rootDocument Path of the root topic/map
     * @param returnList list into which the dependency nodes are added
     * @param images Set, into which to add the images in the specified map
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws DitaException
     * @throws RepositoryException
     */
    public void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images)
            throws ParserConfigurationException, SAXException, IOException, DitaException, RepositoryException {
        if (rootDocument != null) {
            Node ditamapNode = session.getNode(ditaMapRepoPath);
            MapDocument mapDoc = new MapDocument(ditamapNode);
            SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
            Map<String, String> keySpace = keySpaceAdapter.adapt(mapDoc.getKeySpace());
            getFullDependencies(rootDocument, returnList, images, keySpace);
        }
    }

    /**
     * Get all maps/topics references by a topic.
     *
     * @param rootDocument Path of the root topic/map
     * @param returnList list into which the dependency nodes are added
     * @param images Set, into which to add the images in the specified map
     * @param keyspace key space used to resolve key based references
     */
    protected void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images, Map<String, String> keyspace) {
        Map<String, Node> retList = new HashMap<>();
        Map<String, Boolean> guard = new HashMap<>();
        LinkedList<String> documents = new LinkedList<>();
        documents.add(rootDocument);
        guard.put(rootDocument, true);

        while (documents.peek() != null) {
            String docPath = documents.poll();
            // Checked once per document and once per reference, so a cancelled job stops inside
            // long traversals.
            Job.cancelIfRequired(job);
            Node docNode;
            String encoding;
            List<Reference> references;
            List<String> keyDefTargets;

            try {
                docNode = session.getNode(docPath);
                // putIfAbsent keeps the first node found for a path, so a later reference to the
                // same path does not replace it.
                retList.putIfAbsent(docPath, docNode);
                DitaDoc ditaDoc = new DitaDoc(docNode, cache);
                encoding = ditaDoc.getEncoding();
                if (docPath.endsWith("ditamap")) {
                    ditaDoc.getReferences((e) -> Utils.hasClass(e, "map/topicref mapgropup-d/keydef"), false);
                }
                // Peer and external references point outside the repository and are never
                // resolved. A missing scope attribute reads as an empty string and passes the
                // filter.
                references = ditaDoc.getReferences((e) -> !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external"), false);

                // Image and video targets are collected only when the caller supplies an images
                // set. getPartialDependencies passes null and skips them.
                if (images != null) {
                    List<Reference> imageRefs = ditaDoc.getReferences(e -> e.getAttribute("class").contains("topic/image"), false);
                    Set<String> imageConrefs = resolveImageRefs(docNode, imageRefs, images);

                    // Image references that point at DITA files are conrefs. They are added as
                    // dependencies but are not parsed further.
                    imageConrefs.forEach((imageConref) -> {
                        try {
                            retList.putIfAbsent(imageConref, session.getNode(imageConref));
                        } catch (RepositoryException ex) {
                            log.error("Could not obtain Node reference to {} while collecting full dependencies. {}",
                                    imageConref, ex.getMessage());
                        }
                    });

                    populateVideoRefs(ditaDoc, retList, docNode);
                }
                keyDefTargets = ditaDoc.getKeyDefTargets();

            } catch (RepositoryException | ParserConfigurationException | SAXException | IOException | IllegalArgumentException ex) {
                log.error("Failed to parse document {}. Exception: {}", docPath, ex.getMessage());
                continue;
            }
            referenceList.populateKeyDefTargets(keyDefTargets);

            referenceList.populateTargetLists(references, docNode);
            references.stream().filter((reference) -> (!PathUtils.isWebUrl(reference.getValue()))).forEach((reference) -> {
                Job.cancelIfRequired(job);
                // Key-based references are resolved through the key space and added as leaves. The
                // return below means their targets are never queued, so references inside a keyref
                // target are not followed from here.
                if (keyspace != null && reference.isKeyBased()) {
                    String value = reference.getValue();
                    if (reference.getType() == Reference.ReferenceType.CONKEYREF) {
                        // A conkeyref is written as "key/elementId", so only the part before the
                        // first slash is looked up. For example, "warn/w1" gives the key "warn".
                        int indexslash = value.indexOf("/");
                        String key;
                        if (indexslash == -1) {
                            key = value;
                        } else {
                            key = value.substring(0, indexslash);
                        }
                        String path = BaseExecutor.resolveKeyref(keyspace, key);
                        // resolveKeyref returns an empty string for an unknown key, never null.
                        if (!path.isEmpty()) {
                            try {
                                retList.putIfAbsent(path, session.getNode(path));
                            } catch (RepositoryException ex) {
                                log.warn("Error! Could not obtain Node reference to {} while collecting full dependencies. {}",
                                        path, ex.getMessage());
                            }
                        }
                    }
                    if (reference.getType() == Reference.ReferenceType.KEYREF) {
                        String path = BaseExecutor.resolveKeyref(keyspace, value);
                        if (!path.isEmpty()) {
                            try {
                                retList.putIfAbsent(path, session.getNode(path));
                            } catch (RepositoryException ex) {
                                log.warn("Error! Could not obtain Node reference to {} while collecting full dependencies. {}",
                                        path, ex.getMessage());
                            }
                        }
                    }
                    return;
                }
                // The bookmark part after "#" is dropped, so "t.dita#t1/p" resolves to the file
                // "t.dita". A bare bookmark leaves a blank value that points back into the same
                // file and is skipped.
                String refValue = PathUtils.getURLWithoutBookmark(reference.getValue());
                if (StringUtils.isBlank(refValue)) {
                    return;
                }
                try {
                    // Decoded with the document's own declared encoding, so percent-escapes such
                    // as "%20" become repository path characters.
                    refValue = URLDecoder.decode(refValue, encoding);
                    if (!PathUtils.isAbsolutePath(refValue)) {
                        // Relative references are resolved against the referring document. A null
                        // result means the path could not be resolved, and the reference is
                        // dropped.
                        refValue = PathUtils.getAbsolutePath(docPath, refValue);
                        if (refValue == null) {
                            return;
                        }
                    }
                    Node node = session.getNode(refValue);
                    // For plain href references, only targets whose primary type is dam:Asset are
                    // kept. Other node types are left out of the dependency set.
                    if (reference.getType() == Reference.ReferenceType.HREF) {
                        if (!node.getProperty("jcr:primaryType").getValue().toString().equalsIgnoreCase("dam:Asset")) {
                            return;
                        }
                    }
                    retList.putIfAbsent(refValue, node);

                    // Bookmarks are removed from both ends so that referrerMap is keyed and valued
                    // by file paths only.
                    int endIndex = docPath.contains("#") ? docPath.indexOf("#") : docPath.length();
                    String docPathFile = docPath.substring(0, endIndex);
                    endIndex = refValue.contains("#") ? refValue.indexOf("#") : refValue.length();
                    String refFile = refValue.substring(0, endIndex);
                    if (referrerMap.containsKey(refFile)) {
                        String dependentOf = referrerMap.get(refFile);
                        // The check compares whole listed paths, so with "/a/x.dita" already
                        // listed, "/a/x.dita" is not added twice but "/x.dita" is added.
                        if (!Arrays.asList(dependentOf.split(";")).contains(docPathFile)) {
                            dependentOf = dependentOf.concat(";");
                            dependentOf = dependentOf.concat(docPathFile);
                            referrerMap.put(refFile, dependentOf);
                        }
                    } else {
                        referrerMap.put(refFile, docPathFile);
                    }

                    String extension = FilenameUtils.getExtension(refValue).toLowerCase();
                    // The extension is lowercased before the check, so "T.DITA" is queued like
                    // "t.dita".
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension) && !guard.containsKey(refValue)) {
                        documents.add(refValue);
                        guard.put(refValue, true);
                    }
                } catch (RepositoryException ex) {
                    log.error("Could not obtain Node reference to {} while collecting full dependencies. {}",
                            refValue, ex.getMessage());
                } catch (UnsupportedEncodingException ex) {
                    log.error("Could not decode href attribute value: {}. {}", refValue, ex.getMessage());
                }
            });
        }
        returnList.addAll(retList.values());
    }

    /**
     * Adds the repository nodes of object data targets, resolved relative to the document. Any
     * failure skips only that one video.
     */
    void populateVideoRefs(DitaDoc ditaDoc, Map<String, Node> retList, Node docNode) {
        List<Reference> videoReferences
                = ditaDoc.getReferences(e -> e.getAttribute("class").contains("topic/object"), true);

        videoReferences.forEach((ref) -> {
            try {
                if (ref.getType().equals(Reference.ReferenceType.DATA)) {
                    String resolvedRelativePath = PathUtils.getResolvedRelativePath(docNode, ref.getValue());
                    retList.putIfAbsent(resolvedRelativePath, session.getNode(resolvedRelativePath));
                }
            } catch (Exception e) {
                log.error("Ignoring video {}. Exception: {}", ref.getValue(), e.getMessage());
                log.debug("Ignoring video {}", ref.getValue(), e);
            }
        });
    }

    /**
     * Get all full traversal maps and the files imported in the topic maps.
     *
     * @return a collection of Nodes.
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws DitaException
     * @throws RepositoryException
     */
    protected List<Node> getPartialDependencies() throws ParserConfigurationException, SAXException, IOException, DitaException, RepositoryException {
        Map<String, Boolean> guard = new HashMap<>();
        if (this.fileList != null) { // just published some files incrementally

            MapDocument mapDoc = new MapDocument(session.getNode(ditaMapRepoPath));
            SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
            Map<String, String> keySpace = keySpaceAdapter.adapt(mapDoc.getKeySpace());
            List<Node> retList = new ArrayList<>();
            // Full maps get their complete dependency closure. Keys are always resolved against
            // the root map's key space, not the key space of the selected map.
            for (String topic : this.fileList.getFullMaps()) { // get full dependencies of full map selected by the user
                if (!guard.containsKey(topic)) { // include the map selected by the user
                    Node mapNode = session.getNode(topic);
                    retList.add(mapNode);
                    guard.put(topic, true);
                }
                List<Node> deps = new ArrayList<>();
                getFullDependencies(topic, deps, null, keySpace);
                for (Node dependency : deps) { // include the deps of map selected by the user
                    Job.cancelIfRequired(job);
                    if (!guard.containsKey(dependency.getPath())) {
                        retList.add(dependency);
                        guard.put(dependency.getPath(), true);
                    }
                }
            }
            // The guard keys at this point are the full maps and everything they reference.
            // userFiles is filled here, before the later loops, so it holds those paths plus the
            // selected topics and maps, but not the dependencies of the topics.
            this.userFiles.addAll(guard.keySet());
            for (String topic : this.fileList.getTopics()) {
                if (!guard.containsKey(topic)) { // include any other topics
                    this.userFiles.add(topic);
                }
            }
            for (String topic : this.fileList.getMaps()) {
                if (!guard.containsKey(topic)) { // include any other maps
                    this.userFiles.add(topic);
                }
            }

            // Selected topics get their full dependencies as well. This runs after the full maps,
            // so shared files are added only once.
            for (String topic : this.fileList.getTopics()) {
                if (!guard.containsKey(topic)) { // get dependencies of any other topics
                    Node mapNode = session.getNode(topic);
                    retList.add(mapNode);
                    guard.put(topic, true);
                }
                List<Node> deps = new ArrayList<>();
                getFullDependencies(topic, deps, null, keySpace);
                for (Node dependency : deps) { // include the deps of the topic selected by the user
                    Job.cancelIfRequired(job);
                    if (!guard.containsKey(dependency.getPath())) {
                        retList.add(dependency);
                        guard.put(dependency.getPath(), true);
                    }
                }
            }

            // Maps selected without full traversal contribute only their own node.
            for (String map : this.fileList.getMaps()) {
                Job.cancelIfRequired(job);

                if (!guard.containsKey(map)) {
                    Node mapNode = session.getNode(map);
                    retList.add(mapNode); // include any other maps selected by the user (shallow)
                    guard.put(map, true);
                } // we don't calculate deps of these maps
            }
            // The root TOC is expanded and made absolute, so that nested maps and the child topics
            // of selected topics can be added. processTocEntry reads userFiles, so userFiles must
            // already be filled.
            try {
                TOCExpandAdapter expander = new TOCExpandAdapter(session, false);
                TOCAbsolutizeAdapter absolutizer = new TOCAbsolutizeAdapter(ditaMapRepoPath);
                MapDocument tocMapDoc = new MapDocument(session.getNode(ditaMapRepoPath));
                List<MapTOCEntry> flattenedTOC = expander.adapt(absolutizer.adapt(tocMapDoc.getTOC()));
                processTocEntry(flattenedTOC, null, guard, retList);
            } catch (RepositoryException ex) { // Don't have to abort if it something went wrong here. Just log it.
                log.debug("Failed to parse {} while collecting partial dependencies. Exception: {}",
                        ditaMapRepoPath, ex.getMessage());
            }

            return retList; // collection of Nodes containing only the dependencies of user selected files & none else
        }
        return null; // Not partial
    } // getPartialDependencies

    /**
     * Recursive walk over the TOC tree. Every nested ditamap entry not in guard is added. For a
     * DITA entry listed in userFiles, its direct DITA children and its parent entry are added.
     * guard is read here but not updated.
     */
    public void processTocEntry(List<MapTOCEntry> flattenedTOC,
            MapTOCEntry root, Map<String, Boolean> guard, List<Node> retList) {
        flattenedTOC.forEach((entry) -> {
            Job.cancelIfRequired(job);
            if (entry.getFormat().equals("ditamap")) {
                String hrefValue = PathUtils.getURLWithoutBookmark(entry.getHref());
                if (!guard.containsKey(hrefValue)) {
                    try {
                        retList.add(session.getNode(hrefValue));
                    } catch (RepositoryException ex) {
                        log.debug("Could not obtain Node reference to {} while collecting partial dependencies. {}",
                                hrefValue, ex.getMessage());
                    }
                }
            } else if (entry.getFormat().equals("dita")) {
                String hrefValue = PathUtils.getURLWithoutBookmark(entry.getHref());
                if (this.userFiles.contains(hrefValue)) {
                    entry.getEntries().forEach((e) -> {
                        if (e.getFormat().equals("dita")) {
                            String childHref = PathUtils.getURLWithoutBookmark(e.getHref());
                            if (!guard.containsKey(childHref)) {
                                try {
                                    Job.cancelIfRequired(job);
                                    retList.add(session.getNode(childHref));
                                } catch (RepositoryException ex) {
                                    log.debug("Could not obtain Node reference to {} while collecting partial dependencies. {}",
                                            childHref, ex.getMessage());
                                }
                            }
                        }
                    });
                    if (root != null) {
                        String parentHref = PathUtils.getURLWithoutBookmark(root.getHref());
                        if (!guard.containsKey(parentHref)) {
                            try {
                                retList.add(session.getNode(parentHref));
                            } catch (RepositoryException ex) {
                                log.debug("Could not obtain Node reference to {} while collecting partial dependencies. {}",
                                        parentHref, ex.getMessage());
                            }
                        }
                    }
                }
            }
            processTocEntry(entry.getEntries(), entry, guard, retList);
        });
    }

    /**
     * Update metadata if any of the metadata properties is applicable
     */
    public void updateMetadate() {
        // check metadata property list to process, if list is empty then skip
        if (metadataList == null || metadataList.length == 0) {
            return;
        }
        List<DitaMetadataDto> metadataMapList = new ArrayList<>();
        // One metadata entry per depMap key. The metadata is read from the repository path that
        // the key maps to.
        for (String key : this.getDepMap().keySet()) {
            metadataMapList.add(
                    new DitaMetadataDto()
                            .setMetadataProperties(getMetadataList(this.getDepMap().get(key), session))
                            .setFileName(key)
            );
        }
        new MetadataManager().createMetadataFile(this.getTempOutputDirectoryPath(), commonAncestor, metadataMapList);
    }

    /**
     * Get Metadata Properties list
     * @param sourcePath
     * @param session
     * @return List of Metadata properties
     */
    public List<DitaMetadataPropertyDto> getMetadataList(String sourcePath, final Session session) {
        List<DitaMetadataPropertyDto> result = new ArrayList<>();
        try {
            Node metadataNode = session.getNode(sourcePath).getNode("jcr:content/metadata");
            for (String propName : metadataList) {
                Property property = NodeUtils.getPropertyIfExists(metadataNode, propName);
                if (property != null) {
                    if (property.isMultiple()) {
                        StringBuilder strValue = new StringBuilder();
                        Value[] values = property.getValues();
                        for (int i = 0; i < values.length; i++) {
                            Object value = values[i];
                            if (strValue.length() == 0) {
                                strValue = new StringBuilder(value.toString());
                            } else {
                                strValue.append(";").append(value.toString());
                            }
                        }
                        result.add(new DitaMetadataPropertyDto().setPropertyName(propName)
                                .setPropertyValue(strValue.toString()).setArray(true));
                    } else {
                        result.add(new DitaMetadataPropertyDto().setPropertyName(propName)
                                .setPropertyValue(property.getValue().toString()).setArray(false));
                    }
                }
            }
        } catch (final RepositoryException ex) {
            log.error("Failed while reading properties list for " + sourcePath, ex);
        }
        return result;
    }

    /**
     * Gets the output location using tempdir.
     *
     * @param diskUniqueDirectory tempdir
     * @return output path as root
     */
    protected Map<String, String> getoutputLocation(String diskUniqueDirectory) throws IOException {
        String dir = "dir:";
        String file = "file:";
        Map<String, String> outputLocation = new HashMap<>();
        //now parse the output path files that contain output status
        File configFile = new File(FilenameUtils.concat(diskUniqueDirectory, OUTPUTPATHFILE));
        if (!configFile.exists()) {
            return outputLocation;
        }
        String fileName = FilenameUtils.concat(diskUniqueDirectory, OUTPUTPATHFILE);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String contents = sb.toString();
            // substring(4) strips the 4-character "dir:" prefix. For example, "dir:/out/site"
            // gives "/out/site".
            if (contents.startsWith(dir)) {
                outputLocation.put("dir", contents.substring(4));
            }
            // The value runs from just after the first "file:" to the end of the joined text. For
            // example, "dir:/o file:/o/a.pdf" gives dir "/o file:/o/a.pdf" and file "/o/a.pdf".
            int fileInfo = contents.indexOf(file);
            if (fileInfo != -1) {
                outputLocation.put("file", contents.substring(fileInfo + 5));
            }
        }
        return outputLocation;
    }

    /**
     * Get a DynamicBaselineUtils instance
     *
     * @return DynamicBaselineUtils Object
     */
    public static DynamicBaselineUtils getDynamicBaselineUtilsInstance() {
        return DynamicBaselineUtils.getInstance();
    }

    /**
     * Get a mapping between dependant topics and map files using a baseline
     *
     * @param baseline
     * @return mapping of dependant topics to map files
     */
    protected HashMap<String, String> getFullDependenciesUsingBaseline(String baseline) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        DynamicBaselineUtils dynamicBaselineUtils = getDynamicBaselineUtilsInstance();
        dynamicBaselineUtils.checkDynamicBaseline(this.ditaMapRepoPath, baseline, session, logBuffer);
        Node ditamapNode = session.getNode(ditaMapRepoPath);
        DependencyParser parser = new DependencyParser(ditamapNode, job);
        HashMap<String, String> res = parser.bfsTraversalUsingBaseline(baseline, this.referrerMap);
        referenceList = parser.getReferenceList();
        return res;
    }

    /**
     * Find deepest common ancestor among all returned docs
     *
     * @param nodes collection of nodes, one for each dependent doc
     * @return the commonAncestor path as string
     */
    public String findDeepestCommonAncestor(List<Node> nodes) throws RepositoryException {
        if (nodes != null && !nodes.isEmpty()) {
            String commonAncestorLocal = PathUtils.getNodeParentPath(nodes.get(0).getPath());
            for (Node node : nodes) {
                String path = node.getPath();
                while (!path.startsWith(commonAncestorLocal + "/") && commonAncestorLocal.length() > 0) {
                    Job.cancelIfRequired(job);
                    commonAncestorLocal = PathUtils.getNodeParentPath(commonAncestorLocal);
                }
            }
            return commonAncestorLocal + "/";
        }
        return "";
    }

    /**
     * Same algorithm as findDeepestCommonAncestor, applied to plain path strings.
     */
    protected String findDeepestCommonAncestorWithPaths(List<String> nodesPaths) {
        if (nodesPaths != null && !nodesPaths.isEmpty()) {
            String commonAncestorLocal = PathUtils.getNodeParentPath(nodesPaths.get(0));
            for (String nodePath : nodesPaths) {
                while (!nodePath.startsWith(commonAncestorLocal + "/") && commonAncestorLocal.length() > 0) {
                    Job.cancelIfRequired(job);
                    commonAncestorLocal = PathUtils.getNodeParentPath(commonAncestorLocal);
                }
            }
            return commonAncestorLocal + "/";
        }
        return "";
    }

    /**
     * Extracts file from the repository to disk.
     *
     * @param repoPath - Path of the file in the repository (Artifact)
     * @param diskRootPath - Root path to which file needs to be copied.
     * @param versionPath - Path of the version to read
     * @param usedAsImage - whether the file is used as an image
     * @param outputType - type of the output being generated
     * @param rf - resource factory used to read DITA files
     * @return - Returns the newly created file path on disk on success, null
     * otherwise.
     */
    public String extractFileToDisk(String repoPath, String diskRootPath, String versionPath, boolean usedAsImage, String outputType, ResourceFactory rf) {
        InputStream content = getContentInputStream(repoPath, versionPath, usedAsImage, outputType, rf);
        if (content == null) {
            return null;
        }
        // For UUID repositories publishing HTML5, the file on disk is named after the converted
        // reference. Otherwise it is placed relative to commonAncestor, which must be set before
        // this call.
        if (Environment.isUUID() && outputType.equals("HTML5")) {
            com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, repoPath);
            UuidConverter uc = UuidConverter.getinstance(this.session);
            ref = (com.adobe.fmdita.uuid.Reference) ref.accept(uc);
            if (ref == null) {
                IOUtils.closeQuietly(content);
                return null;
            }
            String diskPath = FilenameUtils.concat(diskRootPath, ref.toString());
            return copyFileToDisk(content, diskPath);
        }
        String diskPath = FilenameUtils.concat(diskRootPath, repoPath.replace(this.commonAncestor, ""));
        return copyFileToDisk(content, diskPath);
    }

    /**
     * Picks the binary to publish. For images, later choices override earlier ones: the original
     * data node first, then the 1280 web rendition, then the library rendition for the MIME type
     * and output, then the application rendition. DITA files are read through the resource
     * factory. Returns null on any failure.
     */
    public InputStream getContentInputStream(String repoPath, String versionPath, boolean usedAsImage, String outputType, ResourceFactory rf) {
        InputStream content = null;
        String dataPath = PathUtils.getDataNodeFromDAMPath(versionPath);
        if (usedAsImage) {
            try {
                String webRendition = versionPath + "/jcr:content/renditions/cq5dam.web.1280.1280.jpeg/jcr:content";

                if (session.nodeExists(webRendition)) {
                    dataPath = webRendition;
                }

                Node imageNode = session.getNode(repoPath);
                String mimetype = NodeUtils.getStringProperty(imageNode, "jcr:content/metadata/dc:format", "");

                if (RenditionMapping.remditionMapLibs.containsKey(mimetype)) {
                    HashMap<String, String> outputMap = RenditionMapping.remditionMapLibs.get(mimetype);
                    if (outputMap.containsKey(outputType)) {
                        String customRendition = outputMap.get(outputType);

                        String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";

                        if (session.nodeExists(customRenditionPath)) {
                            dataPath = customRenditionPath;
                        }
                    }
                }

                if (RenditionMapping.remditionMapApps.containsKey(mimetype)) {
                    HashMap<String, String> outputMap = RenditionMapping.remditionMapApps.get(mimetype);
                    if (outputMap.containsKey(outputType)) {
                        String customRendition = outputMap.get(outputType);

                        String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";

                        if (session.nodeExists(customRenditionPath)) {
                            dataPath = customRenditionPath;
                        }
                    }
                }
                content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
            } catch (RepositoryException e) {
                log.error("Could not get content while copying file to disk for: " + repoPath, e);
            }
        } else {
            try {
                String extension = FilenameUtils.getExtension(repoPath).toLowerCase();
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
                    JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, repoPath).accept(rf);
                    if (Environment.isUUID() && outputType.equals("HTML5")) {
                        res.getDdc_reader().setConverter(new DefaultConverter());
                    }
                    // A versionPath that differs from repoPath points at a frozen node, and its
                    // parent is the Version to read.
                    if (!versionPath.equals(repoPath)) {
                        Version v = (Version) session.getNode(versionPath).getParent();
                        if (Environment.isUUID()) {
                            content = res.readVersionAsStream(v);
                        } else {
                            content = PostProcessVersion.getVersion(session.getNode(repoPath), v);
                        }
                    } else {
                        content = res.readResourceAsStream();
                    }
                } else {
                    content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
                }
            } catch (Exception e) {
                log.error("Could not get content while copying file to disk for: " + repoPath, e);
            }
        }
        return content;
    }

    /**
     * Creates the parent folders and overwrites any existing file, then closes the content. Returns
     * null if the copy fails.
     */
    protected String copyFileToDisk(InputStream content, String diskPath) {
        try (content) {
            new File(Paths.get(diskPath).getParent().toString()).mkdirs();
            Files.copy(content, Paths.get(diskPath), StandardCopyOption.REPLACE_EXISTING);
            return diskPath;
        } catch (IOException e) {
            String message = MessageFormat.format("Failed to copy file {0}. {1}", diskPath, e.getMessage());
            log.error(message);
        }
        return null;
    }

    /**
     * Gets the input stream from a path using a session.
     *
     * @param filePath file path
     * @param session sessions
     * @return InputStream inputstream for a file path.
     */
    protected InputStream getInputStreamFromPath(String filePath, Session session) {
        try {
            Node node = session.getNode(filePath + "/jcr:content/renditions/original/jcr:content");
            return node.getProperty("jcr:data").getBinary().getStream();
        } catch (RepositoryException e) {
            log.error("Failed to get input stream from path {} due to {}", filePath, e);
        }
        return null;
    }

    /**
     * Get the expected output file. Override this if the registered output has
     * is not a full document.
     *
     * @return string path to the registered output file
     */
    public String getOutputFile() {
        return FilenameUtils.concat(this.executorJobInfo.getPostProcessDir(), this.executorJobInfo.getMapFile());
    }

    /**
     * Get the expected output topics list. Override this if the registered
     * output has is not a full document.
     *
     * @return list of string paths to the registered output topics
     */
    public List<String> getOutputTopicsList() {
        return this.executorJobInfo.getDitaFileList();
    }

    /**
     * List of all conref targets
     *
     * @return list of conref targets
     */
    public List<String> getConrefTargets() {
        return referenceList.getConrefTargets();
    }

    /**
     * Get HREF targets list for publishing
     *
     * @return List of HREF target .dita files
     */
    public List<String> getHrefTargets() {
        return referenceList.getHrefTargets();
    }

    /**
     * Get the final output directory.
     *
     * @return string path to the output directory
     */
    public String getOutputDirectory() {
        return FilenameUtils.concat(this.executorJobInfo.getPostProcessDir(), this.executorJobInfo.getOtPathDiff());
    }

    /**
     * get the path that is common among all files as map in the dest
     * map-location
     *
     * @return the common ancestor path
     */
    public String getRepoBasePath() {
        return this.commonAncestor;
    }

    /**
     * @return the topicPDFMap
     */
    public Map<String, String> getTopicPDFMap() {
        return topicPDFMap;
    }

    /**
     * @return the executorJobInfo
     */
    public JobInfo getExecutorJobInfo() {
        return executorJobInfo;
    }

    /**
     * @param info the executorJobInfo to set
     */
    public void setExecutorJobInfo(JobInfo info) {
        this.executorJobInfo = info;
    }

    /**
     * Converts the propList to propArgs
     *
     * @param propList
     * @return the properties as -D arguments
     */
    public String getPropArgs(Map<String, Object> propList) {
        String propString = "";
        for (String propName : propList.keySet()) {
            Object propValue = propList.get(propName);
            if (propValue == null) {
                continue;
            }
            String strValue = "";
            if (propValue.getClass().isArray()) {
                int length = Array.getLength(propValue);
                for (int i = 0; i < length; i++) {
                    Object value = Array.get(propValue, i);
                    if (strValue.isEmpty()) {
                        strValue = value.toString();
                    } else {
                        strValue = strValue + ";" + value.toString();
                    }
                }
            } else {
                strValue = propValue.toString();
            }
            // whitespace runs become non-breaking spaces
            strValue = (strValue.replaceAll("\\s+", "\u00a0"));
            String name = propName.replaceAll("\\s+", "\u00a0");
            propString += " \"-D" + escapeQuoted(name) + "=" + escapeQuoted(strValue) + "\"";
        }
        return propString;
    } // getPropArgs

    /**
     * Escapes the characters that are special inside a double-quoted argument.
     *
     * @param value the argument text
     * @return the escaped text
     */
    private static String escapeQuoted(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Resolve key reference.
     *
     * @param keyspace
     * @param keyref
     * @return the resolved path, or an empty string
     */
    static protected String resolveKeyref(Map<String, String> keyspace, String keyref) {
        String resolvedPath = "";
        if (keyref != null && !keyref.isEmpty() && keyspace.containsKey(keyref)) {
            resolvedPath = keyspace.get(keyref);
        }
        return resolvedPath;
    }

    /**
     * Gets the image references.
     *
     * @param docNode is the docnode
     * @param imageRefs is the list of image references
     * @param images are the list of image
     *
     * @return set of image conrefs
     */
    Set<String> resolveImageRefs(Node docNode, List<Reference> imageRefs, Set<String> images) {
        Set<String> imageConrefs = new HashSet<>();
        for (Reference reference : imageRefs) {
            String resolvedRelativePath = PathUtils.getResolvedRelativePath(docNode, reference.getValue());
            if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(resolvedRelativePath))) {
                imageConrefs.add(resolvedRelativePath);
            } else {
                images.add(resolvedRelativePath);
            }
        }
        return imageConrefs;
    }

    /**
     * @param ditaMapRepoPath the ditaMapRepoPath to set
     */
    public void setDitaMapRepoPath(String ditaMapRepoPath) {
        this.ditaMapRepoPath = ditaMapRepoPath;
    }

    /**
     * @param session the session to set
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * @param baselineName the baselineName to set
     */
    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    /**
     * @param useBaseline the useBaseline to set
     */
    public void setUseBaseline(boolean useBaseline) {
        this.useBaseline = useBaseline;
    }

    /**
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Set metadata properties list to be applied into zipped build
     *
     * @param metadataList Metadata properties list array
     *
     * @return BaseExecutor reference.
     */
    public BaseExecutor setMetadataList(String[] metadataList) {
        this.metadataList = metadataList;
        return this;
    }

    /**
     * Null or empty means updateMetadate does nothing.
     */
    protected String[] metadataList;
}
