// Stand-in for the host program (content repository and OSGi container), not the host itself.
package com.adobe.fmdita.example;

import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.ot.NodeJsExecutor;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.publish.manager.PublishThreadManagerImpl;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.guides.core.dto.NodeJsDto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;

/**
 * Stand-in for the host program (the content repository and OSGi container that loads the
 * publishing components), not the host itself. It starts an in-memory Oak repository, loads a
 * content folder under /content/dam/&lt;folder&gt; and the host resources under /libs, points the
 * default profile at the stand-ins under stubs/, activates the publish pool and runs the executor
 * a caller would use.
 *
 * <p>Arguments: &lt;content folder&gt; &lt;map path in it&gt; &lt;HTML5|PDF|AEMSITE|EPUB|CUSTOM|JSON&gt;
 * [custom transtype, or with PDF the preset XML for the Node.js engine]. With -Doffload.url=&lt;url&gt;
 * DITA-OT runs on the offload server at that URL.
 */
public final class PublishExample {

    private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>");

    private PublishExample() {
    }

    /**
     * Points the default profile at the stand-ins, unless the settings were given.
     */
    public static void configure() {
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        System.getProperties().putIfAbsent("ditaot.extractPath", "stubs/dita-ot");
        System.getProperties().putIfAbsent("ditaot.tempPath", "target/publish/ditaot");
        System.getProperties().putIfAbsent("nodejs.nodeExtractPath", "stubs/nodejs");
        System.getProperties().putIfAbsent("nodejs.buildJsPath", "stubs/nodejs/build.js");
        System.getProperties().putIfAbsent("nodejs.tempPath", "target/publish/nodejs");
    }

    /**
     * Starts the repository and loads a content folder and the host resources.
     *
     * @param folder the content folder
     * @return an admin session
     * @throws Exception when the repository cannot be set up
     */
    public static Session start(File folder) throws Exception {
        configure();
        Session session = new Jcr(new Oak()).createRepository().login(new SimpleCredentials("admin", "admin".toCharArray()));
        try (FileReader cnd = new FileReader("stubs/host/nodetypes.cnd")) {
            CndImporter.registerNodeTypes(cnd, session);
        }
        load(folder, JcrUtils.getOrCreateByPath("/content/dam/" + folder.getName(), "nt:folder", session));
        putFile(session, "/libs/fmdita/node_resources/PDFProject.zip", new File("stubs/nodejs/PDFProject.zip"));
        putFile(session, "/libs/fmdita/pdf/Basic/pdf.tpl", new File("stubs/nodejs/Basic/pdf.tpl"));
        JcrUtils.getOrCreateByPath("/var/dxml/folderprofiles", "nt:unstructured", session);
        session.save();
        return session;
    }

    private static void load(File dir, Node folder) throws IOException, RepositoryException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                load(file, folder.addNode(file.getName(), "nt:folder"));
            } else {
                addAsset(folder, file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * Adds a file as an asset: its original's bytes, its mime type as dc:format and, for a map,
     * its title as fmditaTitle.
     *
     * @param folder the folder
     * @param name the file name
     * @param data the file's bytes
     * @return the asset
     * @throws RepositoryException on a repository failure
     */
    public static Node addAsset(Node folder, String name, byte[] data) throws RepositoryException {
        Node asset = folder.addNode(name, "dam:Asset");
        Node content = asset.addNode("jcr:content", "nt:unstructured");
        String mimeType = URLConnection.guessContentTypeFromName(name);
        content.addNode("metadata", "nt:unstructured").setProperty("dc:format", mimeType == null ? "application/xml" : mimeType);
        content.addNode("renditions", "nt:unstructured").addNode("original", "nt:unstructured")
                .addNode("jcr:content", "nt:unstructured")
                .setProperty("jcr:data", folder.getSession().getValueFactory().createBinary(new ByteArrayInputStream(data)));
        Matcher title = TITLE.matcher(new String(data, StandardCharsets.UTF_8));
        if (name.endsWith(".ditamap") && title.find()) {
            content.setProperty("fmditaTitle", title.group(1));
        }
        return asset;
    }

    private static void putFile(Session session, String path, File file) throws IOException, RepositoryException {
        try (InputStream in = new FileInputStream(file)) {
            JcrUtils.putFile(JcrUtils.getOrCreateByPath(FilenameUtils.getFullPathNoEndSeparator(path), "nt:folder", session),
                    file.getName(), "application/octet-stream", in);
        }
    }

    /**
     * Creates an output history node for a run, as the host does for each publish.
     *
     * @param session the session
     * @return its path
     * @throws RepositoryException on a repository failure
     */
    public static String createOutputHistory(Session session) throws RepositoryException {
        Node history = JcrUtils.getOrCreateByPath("/var/dxml/outputhistory", "nt:unstructured", session)
                .addNode("run" + System.nanoTime(), "nt:unstructured");
        session.save();
        return history.getPath();
    }

    /**
     * Publishes a map of the sample content and prints the result and the executor's log.
     *
     * @param args content folder, map path in it, output type, and a custom transtype or preset file
     * @throws Exception when the run cannot be set up
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        Session session = start(folder);
        String mapPath = "/content/dam/" + folder.getName() + "/" + args[1];
        OutputType type = OutputType.valueOf(args[2]);
        PublishThreadManagerImpl pool = new PublishThreadManagerImpl();
        pool.activate(new HashMap<>());
        Preset preset = new Preset();
        preset.outputType = type;
        preset.outputName = type.name().toLowerCase();
        preset.outputHistoryPath = createOutputHistory(session);
        String result;
        String log;
        if (type == OutputType.PDF && args.length > 3) {
            File presetFile = new File(args[3]);
            preset.outputName = FilenameUtils.getBaseName(presetFile.getName());
            Node presetNode = JcrUtils.getOrCreateByPath(mapPath + "/jcr:content/presets/" + preset.outputName,
                    "nt:unstructured", session);
            presetNode.setProperty("preset-name", preset.outputName);
            presetNode.setProperty("preset-data", new String(Files.readAllBytes(presetFile.toPath()), StandardCharsets.UTF_8));
            session.save();
            NodeJsExecutor executor = new NodeJsExecutor(mapPath, pool, new HashMap<>(), session, preset, new Schema2JsonUtil());
            NodeJsDto dto = executor.extractFilesAndDependenciesOnDisk(preset, null);
            result = executor.executeNodeProcess(dto, preset);
            log = executor.getError();
        } else {
            preset.customTransName = args.length > 3 ? args[3] : "";
            preset.generateSplitPDF = type == OutputType.AEMSITE;
            Map<String, String> offload = new HashMap<>();
            if (System.getProperty("offload.url") != null) {
                String slingHome = new File("").getAbsolutePath();
                offload.put("publishing.offloaditaotserverurl", System.getProperty("offload.url"));
                offload.put("publishing.offloadditaotmntfileloc", FilenameUtils.concat(slingHome, "profiles"));
                offload.put("slinghome", slingHome);
            }
            DitaOtExecutor executor = new DitaOtExecutor(mapPath, pool, new HashMap<>(), offload, session, preset);
            result = executor.execute(type);
            log = executor.getError();
            if (type == OutputType.AEMSITE) {
                System.out.println("Topics: " + executor.getExecutorJobInfo().getDitaFileList());
                System.out.println("Topic PDFs: " + executor.getTopicPDFMap());
            }
        }
        System.out.println("Result: " + result);
        System.out.println("Log:");
        System.out.println(log);
        pool.deactivate();
        session.logout();
    }
}
