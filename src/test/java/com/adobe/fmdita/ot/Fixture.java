package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/**
 * The example host's repository with the sample content and the publish pool, per test class, and
 * what the tests do to them.
 */
public abstract class Fixture {

    public static final String SAMPLE = "/content/dam/sample";
    public static final String MAP = SAMPLE + "/guide.ditamap";

    protected static Session session;
    static PublishThreadManagerImpl pool;

    @BeforeAll
    static void startHost() throws Exception {
        session = loadSample();
        pool = new PublishThreadManagerImpl();
        pool.activate(new HashMap<>());
    }

    @AfterAll
    static void stopHost() {
        // The pool is stopped before the session is closed.
        pool.deactivate();
        session.logout();
    }

    static Session loadSample() throws Exception {
        return PublishExample.start(new File("stubs/host/sample"));
    }

    static Preset preset(Session session, OutputType type) throws RepositoryException {
        Preset preset = new Preset();
        preset.outputType = type;
        preset.outputName = type.name().toLowerCase();
        // Each preset gets its own output history node.
        preset.outputHistoryPath = PublishExample.createOutputHistory(session);
        return preset;
    }

    /** Adds the asset, or replaces the content of the one at that path. */
    public static void putAsset(Session session, String path, String xml) throws RepositoryException {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        if (session.nodeExists(path)) {
            // An existing asset keeps its node and versions; only the original rendition's binary
            // is replaced.
            session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data",
                    session.getValueFactory().createBinary(new ByteArrayInputStream(data)));
        } else {
            PublishExample.addAsset(session.getNode(FilenameUtils.getFullPathNoEndSeparator(path)),
                    FilenameUtils.getName(path), data);
        }
        // Saved so the change is persisted and seen by every reader of the repository.
        session.save();
    }

    /** Checks in every asset under the node and gives the new versions the label. */
    static void labelAll(Node folder, String label) throws RepositoryException {
        VersionManager versions = folder.getSession().getWorkspace().getVersionManager();
        for (NodeIterator it = folder.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            // Anything that is not an asset is treated as a folder and walked into.
            if (child.isNodeType("dam:Asset")) {
                // checkpoint checks in and out again, so the asset can still be edited after
                // labelling.
                Version version = versions.checkpoint(child.getPath());
                // With moveLabel false, labelling a tree twice with the same label fails, because
                // the label already sits on the older version.
                versions.getVersionHistory(child.getPath()).addVersionLabel(version.getName(), label, false);
            } else {
                labelAll(child, label);
            }
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The files below the folder, relative to it, sorted. */
    static List<String> files(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorted so that comparisons do not depend on walk order. The relative names use the
            // platform separator.
            return files.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }

    /** Interrupts the publishing thread as it hands the engine's command, a two-second sleep, on. */
    static List<String> interruptAndSleep() {
        // The interrupt is set before the process starts. The executor must still wait out the two
        // seconds rather than return early.
        Thread.currentThread().interrupt();
        return List.of("sleep", "2");
    }

    /** The publish, interrupted by interruptAndSleep, waits for the command and keeps the interrupt. */
    static void assertWaitsOutTheInterrupt(Executable publish) {
        // The preemptive 30-second limit turns a busy retry on the interrupt flag into a failure.
        // Thread.interrupted reads and clears the flag, so it must still be set after the publish.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            publish.execute();
            assertTrue(Thread.interrupted(), "the interrupt is lost");
        });
    }
}
