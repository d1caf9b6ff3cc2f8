/*
 * Prepares a Node.js PDF build on local disk from a DITA map or from a set of topics, then runs it
 * and waits for it to finish. extractFilesAndDependenciesOnDisk drives the preparation: it makes a
 * unique temp directory, unzips the project archive into it, finds and parses the named preset,
 * copies the template, ditaval and XMP files beside the preset and writes the edited preset back.
 * For a map it then copies the map's dependencies, its keyspace and DTD-derived JSON into the
 * contents folder; for single-topic publishing it copies the payload's references, topics and TOC
 * instead. executeNodeProcess comes next: it queues the process built from the returned NodeJsDto
 * and blocks until that process reports back, and cleanUp deletes the temp directory afterwards.
 * The fields depMap, commonAncestor and diskUniqueDirectory are set during preparation and read by
 * the later steps.
 */
package com.adobe.fmdita.ot;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.exception.NodeJsExtractException;
import com.adobe.fmdita.exception.PresetParseException;
import com.adobe.fmdita.output.NodeJsPreset;
import com.adobe.fmdita.output.NodeJsPresetParser;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.output.dto.TopicsDTO;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import com.adobe.fmdita.profiles.NodeJsContext;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.ExternalPublishProcess;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.dto.NodeJsDto;
import com.adobe.guides.core.service.NodeJsService;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Executor for the Node.js PDF output type, built on BaseExecutor's session, map path, dependency
 * map and disk-copy helpers.
 */
public class NodeJsExecutor extends BaseExecutor {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    public static final String PRESETS = "presets";
    public static final String PRESET_NAME = "preset-name";
    /**
     * Repository path of the zipped project skeleton; extractRhpj reads its binary from the
     * jcr:content child and unzips it into the build directory.
     */
    public static final String NODE_ZIP_PATH = "/libs/fmdita/node_resources/PDFProject.zip";
    /**
     * Root under which each folder profile may hold its own presets node; findPresetNode searches
     * here after the map's own presets.
     */
    private static final String FOLDER_PROFILES_PATH = "/var/dxml/folderprofiles";
    public Schema2JsonUtil schema2Json;
    /**
     * Holds the temp path, timeout, node binary and build script settings; stays null until
     * initNodeJsContext sets it, and most methods below dereference it.
     */
    private NodeJsContext nodeJsContext;
    /**
     * Builds the ProcessBuilder for the Node.js run; tests can replace it with setNodeJsService.
     */
    private NodeJsService nodeJsService;

    public NodeJsExecutor(String mapPath, PublishThreadManager publishThreadManager, HashMap<String, Object> propList,
            Session session, Preset output, Schema2JsonUtil schema2Json) {
        super(mapPath, publishThreadManager, propList, session, output);
        // The preset's metadata list is shared with the base class for later metadata handling.
        this.metadataList = output.metadataList;
        this.nodeJsContext = null;
        this.job = null;
        this.schema2Json = schema2Json;
        this.nodeJsService = new NodeJsService();

        // The current job is looked up once, here, so that the long copy loops can call
        // Job.cancelIfRequired on it; if the service is not available, job stays null.
        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil.getService(NodeJsExecutor.class,
                OutputJobManager.class);
        if (outputJobManager != null) {
            this.job = outputJobManager.getCurrentJob();
        }
    }

    /**
     * An explicit context always wins and replaces any earlier one. With null, a context that is
     * already set is kept; otherwise the default profile's nodejs settings are used, but only when
     * a session exists and the map node can be read. A RepositoryException is logged and leaves
     * the context as it was.
     */
    public void initNodeJsContext(NodeJsContext context) {
        if (context != null) {
            this.nodeJsContext = context;
            return;
        }
        try {
            if (this.nodeJsContext == null && this.session != null) {
                final Node mapNode = this.session.getNode(this.ditaMapRepoPath);
                if (mapNode != null) {
                    final Profile profile = ProfileService.DEFAULT_PROFILE;
                    if (profile != null) {
                        this.nodeJsContext = profile.nodejs;
                    }
                }
            }
        } catch (RepositoryException e) {
            this.log.error(String.format("Error in initializing node js context %s", e.getMessage()));
        }
    }

    /**
     * Resolves the ditaval to use from the preset's condition mode, compared case-insensitively:
     * "condition_preset" looks it up through the map's conditional preset, "ditaval" takes the
     * preset's own path, and any other mode leaves it empty. Only an existing repository node is
     * copied into the given directory; the preset is then pointed at the copy by a path relative
     * to the preset's folder, and its mode is forced to "ditaval" so that a condition preset is
     * also read as a plain ditaval file. Returns the disk path, or null when nothing was copied.
     */
    public String extractDitaVal(NodeJsPreset nodeJsPreset, String diskUniqueDirectory, NodeJsPresetParser presetParser)
            throws IOException, RepositoryException {
        String ditaValRepoPath = "";
        if (nodeJsPreset.getConditionMode().equalsIgnoreCase("condition_preset")) {
            ditaValRepoPath = MapUtilities.getDitavalFromConditionalPreset(this.session, this.ditaMapRepoPath,
                    nodeJsPreset.getConditionPreset());
        } else if (nodeJsPreset.getConditionMode().equalsIgnoreCase("ditaval")) {
            ditaValRepoPath = nodeJsPreset.getDitavalPath();
        }
        if (ditaValRepoPath.length() > 0 && this.session.nodeExists(ditaValRepoPath)) {
            try (InputStream is = getInputStreamFromPath(ditaValRepoPath, this.session)) {
                final String diskDitaValPath = FilenameUtils.concat(diskUniqueDirectory,
                        FilenameUtils.getName(ditaValRepoPath));
                final Path path = Paths.get(diskDitaValPath);
                // Files.copy without options fails if the target file already exists, so this
                // expects a fresh condition directory.
                Files.copy(is, path);
                final String relDitavalPath = PathUtils.getRelativePath(
                        FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()),
                        diskDitaValPath);

                presetParser.setPathContent("ditaValPath", relDitavalPath);
                presetParser.setTextContent("conditionMode", "ditaval");

                return diskDitaValPath;
            }
        }
        return null;
    }

    /**
     * Runs the Node.js process through the publish thread manager and blocks the calling thread
     * until the process object sets taskFeedback, the flag it was handed. The timeout comes from
     * the context in seconds, so 300 becomes 300000 ms. Afterwards processExitValue is 0 on
     * success and -1 otherwise, the job is checked for cancellation, and the process log goes to
     * both the logger and logBuffer.
     */
    public void launchNodeJsThread(ProcessBuilder pb) {

        final AtomicBoolean taskFeedback = new AtomicBoolean(false);
        final long timeoutMillis = TimeUnit.SECONDS.toMillis(nodeJsContext.getTimeout());
        final ExternalPublishProcess process = new ExternalPublishProcess(pb, timeoutMillis, taskFeedback,
                this.outputHistoryPath, this.session);

        // The queue time is stamped on the output history node before queuing, so it records when
        // the task entered the queue and not when it started.
        NodeUtils.setCurrentTimer(this.outputHistoryPath, this.session, "queueTime", System.currentTimeMillis());
        this.publishThreadManager.queuePublishTask(process);

        // Wait in a loop on the flag itself so that a spurious wakeup or an early notify cannot
        // end the wait before the task has reported completion. An interrupt is restored after it.
        boolean interrupted = false;
        synchronized (taskFeedback) {
            while (!taskFeedback.get()) {
                try {
                    taskFeedback.wait();
                } catch (InterruptedException ex) {
                    this.log.error(MessageFormat.format("Error running nodejs processing: {0}", ex));
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        if (process.success.get()) {
            this.processExitValue = 0;
        } else {
            this.processExitValue = -1;
        }
        Job.cancelIfRequired(this.job);
        this.log.info(process.getLog());
        this.logBuffer.append(process.getLog());

    }

    /**
     * Wipes the target directory if present, recreates it and unzips the project archive into it.
     * Every failure, including a missing archive node, becomes a NodeJsExtractException carrying
     * the path and cause.
     */
    public void extractRhpj(Session session, String nodeExtractPath) throws NodeJsExtractException {
        try {
            File tempObj = new File(nodeExtractPath);
            if (tempObj.exists()) {
                FileUtils.deleteDirectory(tempObj);
            }
            tempObj.mkdirs();
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(NODE_ZIP_PATH));
            try (InputStream input = node.getProperty("jcr:data").getBinary().getStream()) {
                MiscUtils.unZip(input, nodeExtractPath);
            }
        } catch (Exception e) {
            throw new NodeJsExtractException(String.format("Failed to extract Rhpj %s due to %s", nodeExtractPath, e));
        }
    }

    /**
     * Looks for the preset whose preset-name equals output.outputName, first among the map's own
     * presets node, then across every folder profile in repository order, and returns the first
     * match. Any exception during the search is logged and gives null, which getNodeJsPresetParser
     * turns into a GuidesException.
     */
    public Node findPresetNode(Session session, Preset output) {
        try {
            final String presetNodePath = NodeUrlUtil.appendPath(NodeUrlUtil.appendJCRContent(ditaMapRepoPath), PRESETS);
            // When the map has a presets node but none there matches, the search goes on in the
            // folder profiles, so a map-level match always wins.
            if (session.nodeExists(presetNodePath)) {
                final Node presetsNode = session.getNode(presetNodePath);
                NodeIterator iter = presetsNode.getNodes();
                while (iter.hasNext()) {
                    final Node child = iter.nextNode();
                    final String nodeName = child.getProperty(PRESET_NAME).getString();
                    if (StringUtils.equals(nodeName, output.outputName)) {
                        return child;
                    }
                }
            }

            final Node folderProfilePathNode = session.getNode(FOLDER_PROFILES_PATH);
            NodeIterator folderProfiles = folderProfilePathNode.getNodes();
            while (folderProfiles.hasNext()) {
                Node folderProfile = folderProfiles.nextNode();

                if (folderProfile.hasNode(PRESETS)) {
                    final Node presetsNodeInFolderProfile = folderProfile.getNode(PRESETS);
                    NodeIterator presets = presetsNodeInFolderProfile.getNodes();
                    while (presets.hasNext()) {
                        final Node child = presets.nextNode();
                        if (child.hasProperty(PRESET_NAME)) {
                            final String presetName = child.getProperty(PRESET_NAME).getString();

                            if (StringUtils.equals(presetName, output.outputName)) {
                                return child;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            this.log.error(String.format("Failed to find preset node %s", e));
            return null;
        }
    }

    /**
     * Reads the preset XML from preset-data, forces split PDF off when overrideSplitPdf is set,
     * and parses it. It copies the template path, output folder, file name, XMP path, post-publish
     * workflow and split flag from the parsed preset into the Preset object. With a null node it
     * returns null without touching output. Any failure is rethrown as a PresetParseException.
     */
    public NodeJsPresetParser parsePreset(Node presetNode, Preset output, boolean overrideSplitPdf) throws PresetParseException {
        NodeJsPresetParser presetParser = null;
        try {
            if (presetNode != null) {
                String presetContent = presetNode.getProperty("preset-data").getString();
                if (overrideSplitPdf) {
                    presetContent = overrideSplitPdfProperty(presetContent);
                }
                presetParser = new NodeJsPresetParser();
                NodeJsPreset nodeJsPreset = presetParser.parse(presetContent);
                if (!nodeJsPreset.getTemplatePath().isEmpty()) {
                    output.templatePath = nodeJsPreset.getTemplatePath();
                }

                // Variables for the path resolver: sourcepath and title from prepareContextInfo,
                // plus presetname from the node.
                final Map<String, String> context = new HashMap<>();

                final String presetName = presetNode.getProperty(PRESET_NAME).getString();
                prepareContextInfo(this.ditaMapRepoPath, context, this.session);
                context.put("presetname", presetName);

                if (!nodeJsPreset.getOutputPath().isEmpty()) {
                    // The resolved output path is normalized and given forward slashes; an empty
                    // preset output path leaves the existing targetPath unchanged.
                    output.targetPath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(
                        ResolverRegistry.defaultInstance().resolve(nodeJsPreset.getOutputPath(), context, this.session)
                    ));
                }

                output.fileName = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(
                        ResolverRegistry.defaultInstance().resolve(nodeJsPreset.getFileName(), context, this.session)
                ));
                // The starter page is set before the extension check, so a file name "guide" gives
                // starterPage "guide" while output.fileName becomes "guide.pdf". The check ignores
                // case, so "Guide.PDF" is kept as is.
                presetParser.setTextContent("starterPage", output.fileName);

                if (!output.fileName.toLowerCase().endsWith(".pdf")) {
                    output.fileName += ".pdf";
                }

                output.xmpFilePath = nodeJsPreset.getXmpFilePath();

                // Post-publish is only switched on here, never off, so a value already set on
                // output survives a preset without a workflow.
                if (!StringUtils.isEmpty(nodeJsPreset.getPostPublishWorkflow())) {
                    output.performPostPublish = true;
                    output.postPublishWorkflow = nodeJsPreset.getPostPublishWorkflow();

                }

                output.generateSplitPDF = nodeJsPreset.isSplitPublishing();
            }
            return presetParser;
        } catch (Exception e) {
            throw new PresetParseException(String.format("Failed to parse preset due to %s", e));
        }
    }

    /**
     * Fills the resolver context with the source path and the map's fmditaTitle, or an empty title
     * when that property is absent. On any failure it logs and returns the context without these
     * keys, so patterns that use them resolve without values.
     */
    public Map<String, String> prepareContextInfo(String sourcePath, final Map<String, String> context, final Session session) {
        try {
            final String nodePath = PathUtils.appendPath(sourcePath, "jcr:content");
            final Node mapNode = session.getNode(nodePath);
            Property titleProperty = NodeUtils.getPropertyIfExists(mapNode, "fmditaTitle");
            String title = titleProperty == null ? "" : titleProperty.getString();
            context.put("sourcepath", sourcePath);
            context.put("title", title);
        } catch (Exception ex) {
            this.log.debug("PublishWorkflowStep:prepareContextInfo() ", ex);
            this.log.error("PublishWorkflowStep:prepareContextInfo() {}", ex.getMessage());
        }
        return context;
    }

    /**
     * Serializes the parser's current preset document to the target preset path as UTF-8,
     * replacing any old file. It must run after every setPathContent or setTextContent call, since
     * later changes to the parser are not written. An IOException becomes a GuidesException.
     */
    public void writePreset(NodeJsPresetParser presetParser) {
        try {
            File tempObj = new File(presetParser.getTargetPresetPath());
            if (tempObj.exists()) {
                FileUtils.deleteQuietly(tempObj);
            }
            Files.write(Paths.get(presetParser.getTargetPresetPath()),
                    DomUtils.getXML(presetParser.getPresetDoc().getDocumentElement()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            this.log.error(String.format("Failed to write preset due to %s", e));
            e.printStackTrace();
            throw new GuidesException("Failed to write preset", e);
        }
    }

    /**
     * Copies the whole folder that holds the template file, not only the file. For
     * "/libs/fmdita/pdf/Basic/pdf.tpl", tplName is "pdf.tpl", the folder "/libs/fmdita/pdf/Basic"
     * is copied to templatesDirectory/Basic, and the preset's template entry becomes the path of
     * Basic/pdf.tpl relative to the preset's folder. If that folder node does not exist, nothing
     * is copied and the preset keeps its template entry.
     */
    public void extractTemplate(Session session, String templatePath, String templatesDirectory,
            NodeJsPresetParser presetParser) throws NodeJsExtractException {
        try {
            final String tplName = FilenameUtils.getName(templatePath);
            // templatePath is reassigned to the parent folder here, so the error message below
            // reports the folder, not the file.
            templatePath = PathUtils.getNodeParentPath(templatePath);
            if (session.nodeExists(templatePath)) {
                final Node templateNode = session.getNode(templatePath);
                final String templateName = FilenameUtils.getBaseName(templatePath);
                final String targetTemplateDirectory = FilenameUtils.concat(templatesDirectory, templateName);
                final String targetTplPath = FilenameUtils.concat(targetTemplateDirectory, tplName);
                final String relTplPath = PathUtils.getRelativePath(
                        FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()),
                        targetTplPath);
                File tempObj = new File(targetTemplateDirectory);
                if (tempObj.exists()) {
                    FileUtils.deleteDirectory(tempObj);
                }
                tempObj.mkdirs();
                com.adobe.fmdita.common.FileUtils.copyDirToDisk(templatePath, templateNode, targetTemplateDirectory);
                presetParser.setPathContent("template", relTplPath);
            }
        } catch (Exception e) {
            throw new NodeJsExtractException(String.format("Failed to extract template %s due to %s", templatePath, e));
        }
    }

    /**
     * Copies the preset's XMP file, when its node exists, into the given directory and points the
     * preset's xmpFilePath at it by a path relative to the preset's folder. The whole directory is
     * wiped and recreated first, so Files.copy never meets an existing file.
     */
    public void extractXmpFilePath(NodeJsPreset nodeJsPreset, String diskUniqueDirectory, NodeJsPresetParser presetParser)
            throws IOException, RepositoryException {
        String xmpPath = nodeJsPreset.getXmpFilePath();
        if (!StringUtils.isEmpty(xmpPath) && this.session.nodeExists(xmpPath)) {
            try (InputStream is = getInputStreamFromPath(xmpPath, this.session)) {
                final String diskXMPFilePath = FilenameUtils.concat(diskUniqueDirectory, FilenameUtils.getName(xmpPath));
                File xmpObj = new File(diskUniqueDirectory);
                if (xmpObj.exists()) {
                    FileUtils.deleteDirectory(xmpObj);
                }
                xmpObj.mkdirs();
                final Path path = Paths.get(diskXMPFilePath);
                Files.copy(is, path);
                final String relXMPPath = PathUtils.getRelativePath(
                        FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()),
                        diskXMPFilePath);

                presetParser.setPathContent("xmpFilePath", relXMPPath);
            }
        }
    }

    /**
     * Finds the document's public and system IDs, from the DOCTYPE or else from doctype-public and
     * doctype-system nodes among the top-level children, and caches the JSON form of that schema
     * under the two IDs joined. A missing ID joins as the text "null", so a document with neither
     * is keyed "nullnull". A key already in the cache skips the schema conversion, so each
     * distinct schema is converted once. Errors are logged as warnings and the document is
     * skipped.
     */
    private void extractDtdRules(Node dep, Map<String, String> xsdJSONCache, Node versionNode) {
        try {
            String publicID = null;
            String systemID = null;
            DitaDoc ditaDoc = new DitaDoc(versionNode, dep);

            final Document doc = ditaDoc.getDocument();
            if (doc.getDoctype() != null) {
                publicID = doc.getDoctype().getPublicId();
                systemID = doc.getDoctype().getSystemId();
            } else { // No DOCTYPE: look for doctype-public / doctype-system nodes instead
                org.w3c.dom.Node node = doc.getFirstChild();
                // The scan stops once both IDs are found or the top-level siblings run out.
                while (node != null && (publicID == null || systemID == null)) {
                    if (node.getNodeName().equalsIgnoreCase("doctype-public")) {
                        publicID = node.getNodeValue();
                    } else if (node.getNodeName().equalsIgnoreCase("doctype-system")) {
                        systemID = node.getNodeValue();
                    }
                    node = node.getNextSibling();
                }
            }

            String key = publicID + systemID;

            if (xsdJSONCache.containsKey(key)) {
                return;
            }

            final String jsonXSDData = schema2Json.getSchemaJSON(publicID, systemID, versionNode);
            xsdJSONCache.put(key, jsonXSDData);
        } catch (Exception e) {
            this.log.warn("Error: ", e);
        }
    }

    /**
     * Only acts for baseline publishing: for each dependency it parses the version recorded in
     * depMap and adds the resolved target of every element whose class attribute contains
     * "topic/image". A document that cannot be parsed is skipped, but any other exception ends the
     * whole loop and is only logged.
     */
    public void updateImageList(boolean isBaselinePublishing, final List<Node> fullDepList, final Set<String> imageList) {
        try {
            if (isBaselinePublishing) {
                for (Node dep : fullDepList) {
                    final Node versionNode = this.session.getNode(this.depMap.get(dep.getPath()));
                    Job.cancelIfRequired(this.job);
                    DitaDoc ditaDoc = getDitaDoc(dep, versionNode);
                    if (ditaDoc == null) {
                        continue;
                    }
                    List<Reference> imageRefs = ditaDoc.getReferences(
                            element -> element.getAttribute("class").contains("topic/image"), false);
                    for (Reference reference : imageRefs) {
                        imageList.add(PathUtils.getResolvedRelativePath(dep, reference.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            this.log.error(e.getMessage());
        }
    }

    /**
     * Wraps DitaDoc construction so that a parse failure yields null and the caller can skip that
     * document.
     */
    private DitaDoc getDitaDoc(Node dep, Node versionNode) {
        try {
            return new DitaDoc(versionNode, dep);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes one JSON file per distinct schema to dtd/1.json, dtd/2.json and so on, and
     * dtd/catalog.json mapping each cache key to its number. Numbers follow HashMap iteration
     * order, so the same key can get a different number on another run. Any failure is logged and
     * stops the writing.
     */
    public void dumpDtdRules(final List<Node> fullDepList, final String projectContentsDir) {
        try {
            Map<String, String> xsdJSONCache = new HashMap<>();
            Map<String, String> catalog = new HashMap<>();
            for (Node dep : fullDepList) {
                final Node versionNode = this.session.getNode(this.depMap.get(dep.getPath()));
                Job.cancelIfRequired(this.job);
                extractDtdRules(dep, xsdJSONCache, versionNode);
            }
            int counter = 1;
            for (Map.Entry<String, String> entry : xsdJSONCache.entrySet()) {
                String key = entry.getKey();
                String xsdJSON = entry.getValue();
                catalog.put(key, String.valueOf(counter));
                final String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/" + counter + ".json");
                InputStream content = new ByteArrayInputStream(xsdJSON.getBytes(StandardCharsets.UTF_8));
                copyFileToDisk(content, diskPath);
                counter++;
            }

            JSONObject catalogJson = new JSONObject(catalog);
            final String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/catalog.json");
            final String catalogData = catalogJson.toString();
            final InputStream content = new ByteArrayInputStream(catalogData.getBytes(StandardCharsets.UTF_8));
            copyFileToDisk(content, diskPath);

        } catch (Exception e) {
            this.log.error(e.getMessage());
        }
    }

    /**
     * Sets the base path that is stripped from repository paths when files are placed on disk. In
     * UUID mode for HTML5 it is the map's own folder, so "/content/dam/maps/a.ditamap" gives
     * "/content/dam/maps"; otherwise it is the deepest folder shared by all dependencies. Failures
     * are logged and leave the previous value.
     */
    public void updateCommonAncestor(OutputType outputType, final List<Node> fullDepList) {
        try {
            if (Environment.isUUID() && outputType == OutputType.HTML5) {
                commonAncestor = Text.getRelativeParent(ditaMapRepoPath, 1);
            } else {
                commonAncestor = findDeepestCommonAncestor(fullDepList);
            }
        } catch (Exception e) {
            this.log.error(e.getMessage());
        }
    }

    /**
     * Builds depMap from source path to the path to read, using the preset's baseline when
     * enabled, else the partial dependency list plus the map itself, else the full dependency
     * walk. It then sets the common ancestor, metadata, image list and DTD JSON, and copies each
     * depMap entry into the contents directory, marking those in the image list. Any failure is
     * logged and rethrown as a GuidesException.
     */
    public void extractDependencies(NodeJsPreset nodeJsPreset, final String projectContentsDir,
            final OutputType outputType) {
        try {
            boolean isBaselinePublishing = true;
            this.depMap = new HashMap<>();
            referrerMap = new HashMap<>();
            Set<String> imageList = new HashSet<>();
            final List<Node> fullDepList;

            if (nodeJsPreset.getUseBaseline()) {
                // With a baseline, depMap values are the versioned paths chosen by the baseline,
                // while the node list holds the current source nodes.
                this.depMap = getFullDependenciesUsingBaseline(nodeJsPreset.getBaseline());
                fullDepList = new ArrayList<>();
                for (String dep : this.depMap.keySet()) {
                    fullDepList.add(this.session.getNode(dep));
                }

            } else {
                // Without a baseline, updateImageList does nothing. The image list then holds only
                // what getFullDependencies added.
                isBaselinePublishing = false;
                fullDepList = new ArrayList<>();
                List<Node> partialDepList = getPartialDependencies();

                if (partialDepList != null) {
                    fullDepList.addAll(partialDepList);
                    fullDepList.add(this.session.getNode(this.ditaMapRepoPath));
                    // Clearing here drops any entries added before this branch, so depMap holds
                    // exactly the partial list and the map, each mapped to itself.
                    this.depMap.clear();
                    for (Node dep : fullDepList) {
                        this.depMap.put(dep.getPath(), dep.getPath());
                    }

                } else {
                    getFullDependencies(this.ditaMapRepoPath, fullDepList, imageList);
                    // depMap is created as src-path vs dest-path
                    for (Node dep : fullDepList) {
                        this.depMap.put(dep.getPath(), dep.getPath());
                    }
                }
            }

            updateCommonAncestor(outputType, fullDepList);
            updateMetadate();
            updateImageList(isBaselinePublishing, fullDepList, imageList);
            dumpDtdRules(fullDepList, projectContentsDir);
            // The cache is cleared before copying so that the files are read again from the paths
            // in depMap.
            this.cache = null;
            ResourceFactory rf = ResourceFactory.getInstance(this.session);
            this.depMap.keySet().forEach(nodePath -> {
                Job.cancelIfRequired(this.job);
                extractFileToDisk(nodePath, projectContentsDir, this.depMap.get(nodePath),
                        imageList.contains(nodePath), outputType.toString(), rf);
            });

        } catch (Exception e) {
            this.log.error(e.getMessage());
            throw new GuidesException("Failed to extract dependencies", e);
        }
    }

    /**
     * Writes the map's keyspace as dtd/keyspace.json and then copies the map itself into the
     * contents directory, returning its disk path. Each key's map path becomes a disk path by
     * stripping commonAncestor, so this must run after extractDependencies has set it. A valid
     * repository href becomes relative to the map's folder. A keyspace failure is only logged, and
     * the map is still copied.
     */
    public String extractDitamap(String projectContentsDir, OutputType outputType) {
        ResourceFactory rf = ResourceFactory.getInstance(this.session);
        JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, this.ditaMapRepoPath)
                .accept(rf);
        try {

            if (res != null) {
                MapDocument mapDocument = new MapDocument(res, this.session);
                final Map<String, Key> result = mapDocument.getKeySpace();

                for (Map.Entry<String, Key> entry : result.entrySet()) {
                    String href = entry.getValue().getHref();
                    String ditaMapPath = entry.getValue().getDitamap();
                    String content = entry.getValue().getContent();
                    if (StringUtils.isNotEmpty(href) && PathUtils.checkIfValidAEMURI(href, null)) {
                        href = PathUtils.getRelativePath(PathUtils.getNodeParentPath(this.ditaMapRepoPath), href);
                    }
                    final Key newKey = new Key(
                        FilenameUtils.concat(projectContentsDir, ditaMapPath.replace(this.commonAncestor, "")), href, content);
                    entry.setValue(newKey);
                }
                final Gson gson = new Gson();
                final String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/keyspace.json");
                final InputStream content = new ByteArrayInputStream(
                        gson.toJson(result).getBytes(StandardCharsets.UTF_8));
                copyFileToDisk(content, diskPath);
            }
        } catch (Exception e) {
            this.log.error("Unable to getkeys", e);
        }
        return extractFileToDisk(this.ditaMapRepoPath, projectContentsDir, this.ditaMapRepoPath, false,
                outputType.toString(), rf);
    }

    /**
     * Drives preparation in a fixed order: context, temp folders, archive, preset, template,
     * ditaval, XMP, then writing the preset, which has to follow all the preset edits. A payload
     * with at least one topic selects single-topic mode, which also forces split PDF off. Map mode
     * copies dependencies, the map and any diff baseline; single-topic mode copies the payload
     * instead and returns an empty map path. Any failure becomes a GuidesException.
     */
    public NodeJsDto extractFilesAndDependenciesOnDisk(Preset output, MultipleFilesPayloadDTO multipleFilesPayloadDTO) {
        final boolean isSingleTopicPublishing = multipleFilesPayloadDTO != null
                && !multipleFilesPayloadDTO.getTopics().isEmpty();
        final OutputType outputType = output.outputType;

        initNodeJsContext(null);
        final String tempDirectory = this.nodeJsContext.getTempPath();
        File tempObj = new File(tempDirectory);
        if (!tempObj.exists()) {
            new File(tempDirectory).mkdirs();
        }

        final String outputName = output.outputName;
        // The build folder name comes from the map's base name, so "/content/dam/guide.ditamap"
        // gives "build-guide" under the unique directory.
        String buildDirectory = "build-" + FilenameUtils.getBaseName(this.ditaMapRepoPath);
        try {
            // Each run gets its own directory with a "ditamap" prefix under the configured temp
            // path, so runs do not collide; cleanUp deletes it later.
            this.diskUniqueDirectory = Files.createTempDirectory(Paths.get(tempDirectory), "ditamap").toString();

            buildDirectory = FilenameUtils.concat(this.diskUniqueDirectory, buildDirectory);
            extractRhpj(session, diskUniqueDirectory);

            final String projectContentsDir = FilenameUtils.concat(this.diskUniqueDirectory, "PDFProject/contents");

            final String projectConditionDir = FilenameUtils.concat(this.diskUniqueDirectory,
                    "PDFProject/condition");

            final String projectPresetsDir = FilenameUtils.concat(this.diskUniqueDirectory,
                    "PDFProject/publish/presets");

            final String projectTemplatesDir = FilenameUtils.concat(this.diskUniqueDirectory,
                    "PDFProject/publish/templates");

            final String rhpjPath = FilenameUtils.concat(this.diskUniqueDirectory, "PDFProject/PDFProject.rhpj");

            final String projectXMPDir = FilenameUtils.concat(this.diskUniqueDirectory, "PDFProject/xmp");

            final NodeJsPresetParser presetParser = getNodeJsPresetParser(output, isSingleTopicPublishing);
            final NodeJsPreset nodeJsPreset = presetParser.getPreset();
            presetParser.setTargetPresetPath(
                    FilenameUtils.concat(projectPresetsDir, output.outputName + ".preset"));

            if (!StringUtils.isEmpty(nodeJsPreset.getTemplatePath())) {
                extractTemplate(this.session, nodeJsPreset.getTemplatePath(), projectTemplatesDir, presetParser);
            } else {
                // Without a template in the preset, this built-in template path is used.
                extractTemplate(this.session, "/libs/fmdita/pdf/Basic/pdf.tpl", projectTemplatesDir, presetParser);
            }
            extractDitaVal(nodeJsPreset, projectConditionDir, presetParser);
            extractXmpFilePath(nodeJsPreset, projectXMPDir, presetParser);
            writePreset(presetParser);

            if (!isSingleTopicPublishing) {
                extractDependencies(nodeJsPreset, projectContentsDir, outputType);
                String diskDitaMapPath = extractDitamap(projectContentsDir, outputType);
                // Extract dependencies for diff
                extractDependenciesForVersionDiff(nodeJsPreset, projectContentsDir, outputType);
                return new NodeJsDto().setDiskNodeJsDirectory(this.nodeJsContext.getNodeExtractPath())
                        .setDiskDitaMapPath(diskDitaMapPath).setOutputDir(buildDirectory)
                        .setPresetName(outputName).setRhpjPath(rhpjPath)
                        .setNodeBinaryPath(this.nodeJsContext.getNodeBinaryPath())
                        .setBuildJsPath(this.nodeJsContext.getBuildJsPath());
            }

            // A null reference list is replaced with an empty one, so the copy and stream steps
            // below do not need null checks.
            if (multipleFilesPayloadDTO.getReferences() == null) {
                multipleFilesPayloadDTO.setReferences(new ArrayList<>());
            }

            final List<String> htmlToPDFReferences = new ArrayList<>(multipleFilesPayloadDTO.getReferences());
            htmlToPDFReferences.addAll(multipleFilesPayloadDTO.getTopics().stream().map(TopicsDTO::getPath).collect(Collectors.toList()));

            // The common ancestor spans both the references and the topic paths, so every file
            // lands under the contents directory with that prefix removed.
            this.commonAncestor = findDeepestCommonAncestorWithPaths(htmlToPDFReferences);
            dumpResources(multipleFilesPayloadDTO, projectContentsDir, ResourceFactory.getInstance(session));
            final String projectTOCDir = FilenameUtils.concat(this.diskUniqueDirectory, "PDFProject/toc/Default.toc");
            // The TOC string goes to toc/Default.toc; an empty TOC writes nothing, since
            // dumpFileToDisk skips empty content.
            dumpFileToDisk(projectTOCDir, projectTOCDir, multipleFilesPayloadDTO.getToc());
            return new NodeJsDto().setDiskNodeJsDirectory(this.nodeJsContext.getNodeExtractPath())
                    .setDiskDitaMapPath(StringUtils.EMPTY).setOutputDir(buildDirectory).setPresetName(outputName)
                    .setRhpjPath(rhpjPath)
                    .setNodeBinaryPath(this.nodeJsContext.getNodeBinaryPath())
                    .setBuildJsPath(this.nodeJsContext.getBuildJsPath());
        } catch (Exception e) {
            throw new GuidesException("Error in extracting dependencies", e);
        }
    }

    /**
     * Combines the preset lookup and parse, and turns a missing preset node, which gives a null
     * parser, into a GuidesException.
     */
    public NodeJsPresetParser getNodeJsPresetParser(final Preset output, final boolean isSingleTopicPublishing) {
        final Node presetNode = findPresetNode(this.session, output);
        final NodeJsPresetParser presetParser = parsePreset(presetNode, output, isSingleTopicPublishing);

        if (presetParser == null) {
            throw new GuidesException("Preset Parser is not available");
        }

        return presetParser;
    }

    /**
     * Blocks until the Node.js process finishes, then returns the expected output path: the build
     * folder joined with the file name set by parsePreset. The path is returned even when the
     * process failed; processExitValue tells which.
     */
    public String executeNodeProcess(NodeJsDto nodeJsDto, final Preset preset) {
        this.launchNodeJsThread(this.nodeJsService.getNodeJsProcess(nodeJsDto));
        return FilenameUtils.concat(nodeJsDto.getOutputDir(), preset.fileName);
    }

    /**
     * Only runs when the preset names a diff baseline. It rebuilds depMap and commonAncestor from
     * that baseline, replacing the values used for the main copy, and copies those versions into a
     * "contents" folder inside the given directory.
     */
    private void extractDependenciesForVersionDiff(final NodeJsPreset nodeJsPreset, String projectContentsDir,
            final OutputType outputType) {
        projectContentsDir = projectContentsDir + "/contents";
        if (StringUtils.isEmpty(nodeJsPreset.getDiffBaseline())) {
            return;
        }
        try {
            final List<Node> fullDepList = new ArrayList<>();
            this.depMap = new HashMap<>();
            referrerMap = new HashMap<>();
            Set<String> imageList = new HashSet<>();

            this.depMap = getFullDependenciesUsingBaseline(nodeJsPreset.getDiffBaseline());
            for (String dep : this.depMap.keySet()) {
                fullDepList.add(this.session.getNode(dep));
            }

            updateCommonAncestor(outputType, fullDepList);
            updateMetadate();
            updateImageList(true, fullDepList, imageList);
            this.cache = null;
            ResourceFactory rf = ResourceFactory.getInstance(this.session);
            final String finalProjectContentsDir = projectContentsDir;
            this.depMap.keySet().forEach(nodePath -> {
                Job.cancelIfRequired(this.job);
                extractFileToDisk(nodePath, finalProjectContentsDir, this.depMap.get(nodePath),
                        imageList.contains(nodePath), outputType.toString(), rf);
            });

        } catch (Exception e) {
            this.log.error(e.getMessage());
            throw new GuidesException("Failed to extract dependencies for version diff", e);
        }
    }

    /**
     * Deletes the run's unique directory only when asked to; a delete failure is logged, not
     * thrown.
     */
    public void cleanUp(boolean removeTemp) {
        try {
            if (!removeTemp) {
                return;
            }
            File folder = new File(this.diskUniqueDirectory);
            if (folder.exists()) {
                FileUtils.deleteDirectory(folder);
            }
        } catch (IOException e) {
            this.log.error("Failed to cleanup in NodeJsExecutor", e);
        }
    }

    /**
     * Sets the first splitPdf element found anywhere in the document to "false" and returns the
     * reserialized XML. If no preset, pdf or splitPdf element exists, the content is returned
     * unchanged, and any parse or serialization failure also returns the original content.
     */
    public String overrideSplitPdfProperty(String presetContent) {
        String resultPresetContent = presetContent;

        try {
            final Document presetDoc = DomUtils.loadXML(presetContent);

            final org.w3c.dom.Node preset = getNodeByTagName(presetDoc, "preset");

            if (preset == null) {
                return presetContent;
            }

            final org.w3c.dom.Node pdf = getNodeByTagName(presetDoc, "pdf");
            if (pdf == null) {
                return presetContent;
            }

            final org.w3c.dom.Node splitPdf = getNodeByTagName(presetDoc, "splitPdf");
            if (splitPdf == null) {
                return presetContent;
            }

            splitPdf.setTextContent("false");

            resultPresetContent = DomUtils.getXML(presetDoc.getDocumentElement());
        } catch (Exception e) {
            this.log.debug("override split pdf property failed {}", presetContent);
        }

        return resultPresetContent;
    }

    /**
     * getElementsByTagName searches the whole tree in document order, so this returns the first
     * match at any depth, or null when there is none.
     */
    public org.w3c.dom.Node getNodeByTagName(final Document presetDoc, final String elemName) {
        final NodeList list = presetDoc.getElementsByTagName(elemName);
        return list.getLength() > 0 ? list.item(0) : null;
    }

    /**
     * Copies each reference from the repository as is, with the "pdf" output type, and writes each
     * topic from the payload's own content string rather than from the repository.
     */
    private void dumpResources(MultipleFilesPayloadDTO multipleFilesPayloadDTO, final String projectContentsDir,
            final ResourceFactory rf) {
        multipleFilesPayloadDTO.getReferences().forEach((nodePath) -> {
            Job.cancelIfRequired(this.job);
            extractFileToDisk(nodePath, projectContentsDir, nodePath, false, "pdf", rf);
        });

        multipleFilesPayloadDTO.getTopics().forEach((nodePath) -> {
            Job.cancelIfRequired(this.job);
            dumpFileToDisk(nodePath.getPath(), projectContentsDir, nodePath.getContent());
        });
    }

    /**
     * Writes the string as UTF-8 under the root, at repoPath with every occurrence of
     * commonAncestor removed. Empty content writes nothing and returns null, and so does a target
     * outside the root, which is logged and skipped.
     */
    protected String dumpFileToDisk(final String repoPath, final String diskRootPath, final String contentString) {

        if (StringUtils.isEmpty(contentString)) {
            return null;
        }

        final String diskPath = FilenameUtils.concat(diskRootPath, repoPath.replace(this.commonAncestor, ""));
        // FilenameUtils.concat returns null when the joined path would climb above its root, and
        // an absolute remainder replaces the root entirely; this check rejects both cases.
        if (!isWithinDirectory(diskRootPath, diskPath)) {
            this.log.warn("Skipping {} as it resolves outside {}", repoPath, diskRootPath);
            return null;
        }

        final InputStream content = new ByteArrayInputStream(contentString.getBytes(StandardCharsets.UTF_8));
        return copyFileToDisk(content, diskPath);
    }

    /**
     * Compares whole path segments after normalizing, so "/tmp/a/x" is inside "/tmp/a" but
     * "/tmp/ab" is not, and "/tmp/a/../b" normalizes to "/tmp/b", which is rejected. A null path
     * is always rejected.
     */
    private static boolean isWithinDirectory(final String baseDir, final String diskPath) {
        if (diskPath == null) {
            return false;
        }
        final Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        final Path target = Paths.get(diskPath).toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    @VisibleForTesting
    NodeJsExecutor setNodeJsService(NodeJsService nodeJsService) {
        this.nodeJsService = nodeJsService;
        return this;
    }
}
