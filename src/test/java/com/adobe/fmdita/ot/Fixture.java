package com.adobe.fmdita.ot;

import com.adobe.fmdita.example.PublishExample;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.publish.manager.PublishThreadManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;

/**
 * The example host's repository with the sample content, and what the tests do to it.
 */
final class Fixture {

    static final String SAMPLE = "/content/dam/sample";
    static final String MAP = SAMPLE + "/guide.ditamap";

    private Fixture() {
    }

    static Session start() throws Exception {
        return PublishExample.start(new File("stubs/host/sample"));
    }

    static PublishThreadManagerImpl pool() {
        PublishThreadManagerImpl pool = new PublishThreadManagerImpl();
        pool.activate(new HashMap<>());
        return pool;
    }

    static Preset preset(Session session, OutputType type) throws RepositoryException {
        Preset preset = new Preset();
        preset.outputType = type;
        preset.outputName = type.name().toLowerCase();
        preset.outputHistoryPath = PublishExample.createOutputHistory(session);
        return preset;
    }

    /** Adds the asset, or replaces the content of the one at that path. */
    static void putAsset(Session session, String path, String xml) throws RepositoryException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        if (session.nodeExists(path)) {
            session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data",
                    session.getValueFactory().createBinary(new ByteArrayInputStream(data)));
        } else {
            PublishExample.addAsset(session.getNode(FilenameUtils.getFullPathNoEndSeparator(path)),
                    FilenameUtils.getName(path), data);
        }
        session.save();
    }

    /** Checks in every asset under the node and gives the new versions the label. */
    static void labelAll(Node folder, String label) throws RepositoryException {
        VersionManager versions = folder.getSession().getWorkspace().getVersionManager();
        for (NodeIterator it = folder.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (child.isNodeType("dam:Asset")) {
                Version version = versions.checkpoint(child.getPath());
                versions.getVersionHistory(child.getPath()).addVersionLabel(version.getName(), label, false);
            } else {
                labelAll(child, label);
            }
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
