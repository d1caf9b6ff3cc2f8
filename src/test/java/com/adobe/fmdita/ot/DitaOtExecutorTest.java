/*
 * Runs the DITA-OT executor locally on the fixture's guide map for each output type. It checks
 * what execute returns, which repository files are extracted into the run folder, how dependencies
 * and their common ancestor are found, and how an interrupt during the run is handled. Each test
 * builds a fresh executor, runs execute, and then reads the exit value, the log (getError) and the
 * run folder from it.
 */
package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.guides.core.dto.DitaOtDetailsDto;
import com.adobe.guides.core.service.DitaOtService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;

import org.junit.jupiter.api.Test;

class DitaOtExecutorTest extends Fixture {

    private DitaOtExecutor executor(Preset preset) {
        // A null offload map runs DITA-OT locally; the empty properties map passes no extra -D
        // arguments.
        return new DitaOtExecutor(MAP, pool, new HashMap<>(), null, session, preset);
    }

    @Test
    void html5PublishesEveryTopicAndImageButNotPeerOrExternalTargets() throws Exception {
        DitaOtExecutor executor = executor(preset(session, OutputType.HTML5));
        // For HTML5, execute returns the output folder, which holds one .html per topic at the
        // topic's path below the sample folder.
        Path out = Paths.get(executor.execute(OutputType.HTML5));
        assertEquals(0, executor.getExitValue(), executor.getError());
        for (String page : new String[] {"index", "topics/overview", "topics/tasks", "topics/details", "topics/intro",
            "topics/glossary-term", "shared/library"}) {
            assertTrue(Files.exists(out.resolve(page + ".html")), page);
        }
        assertTrue(Files.exists(out.resolve("images/logo.svg")));
        // The run folder holds the extracted sources. The image is copied there, but the
        // peer-scoped topic is not, so it gets no page either.
        Path run = Paths.get(executor.getTempOutputDirectoryPath());
        assertTrue(Files.exists(run.resolve("images/logo.svg")));
        assertFalse(Files.exists(run.resolve("topics/peer.dita")));
        assertFalse(Files.exists(out.resolve("topics/peer.html")));
        // The log holds DITA-OT's whole console output, so even a run that succeeds fills it.
        assertTrue(executor.getError().contains("BUILD SUCCESSFUL"));

        // cleanUp(true) deletes the whole run folder.
        executor.cleanUp(true);
        assertFalse(Files.exists(run));
    }

    @Test
    void pdfAndEpubReturnTheMapsFile() throws Exception {
        for (OutputType type : new OutputType[] {OutputType.PDF, OutputType.EPUB}) {
            DitaOtExecutor executor = executor(preset(session, type));
            String result = executor.execute(type);
            // PDF and EPUB give a single file named after the map in build-guide, with the type's
            // lowercase name as its extension, e.g. build-guide/guide.pdf.
            assertTrue(result.endsWith("/build-guide/guide." + type.name().toLowerCase()), result);
            assertTrue(read(Paths.get(result)).contains("topics/details.dita"));
        }
    }

    @Test
    void customRunsTheCustomTranstype() throws Exception {
        Preset preset = preset(session, OutputType.CUSTOM);
        // The custom transtype name reaches DITA-OT as -Dtranstype, which the log shows as an
        // "arg:" line.
        preset.customTransName = "webhelp-custom";
        DitaOtExecutor executor = executor(preset);
        Path out = Paths.get(executor.execute(OutputType.CUSTOM));
        assertTrue(Files.exists(out.resolve("topics/overview.html")));
        assertTrue(executor.getError().contains("arg: -Dtranstype=" + preset.customTransName), executor.getError());
    }

    @Test
    void siteOutputReturnsTheJobsMapListsTheTopicsAndSplitsPdfs() throws Exception {
        Preset preset = preset(session, OutputType.AEMSITE);
        // With split PDF on, the executor also makes one PDF per topic, readable through
        // getTopicPDFMap.
        preset.generateSplitPDF = true;
        DitaOtExecutor executor = executor(preset);
        // For the site output, execute returns the map copy inside DITA-OT's temp folder, one
        // folder below it: run/temp/<folder>/guide.ditamap.
        Path map = Paths.get(executor.execute(OutputType.AEMSITE));
        assertEquals("guide.ditamap", map.getFileName().toString());
        assertEquals(Paths.get(executor.getTempOutputDirectoryPath(), "temp"), map.getParent().getParent());
        assertTrue(Files.exists(map));
        // The job info lists topic paths relative to the map's folder, e.g. topics/overview.dita.
        List<String> topics = executor.getExecutorJobInfo().getDitaFileList();
        assertTrue(topics.containsAll(List.of("topics/overview.dita", "topics/details.dita", "shared/library.dita")), topics.toString());
        // The split PDF map is keyed by exactly the job's topic paths, and each value is a path to
        // a file that exists.
        assertEquals(new HashSet<>(topics), executor.getTopicPDFMap().keySet());
        assertTrue(Files.exists(Paths.get(executor.getTopicPDFMap().get("topics/overview.dita"))));
    }

    @Test
    void dependencyRules() throws Exception {
        // plain.dita is a folder node, not an asset, so the xref to it adds no dependency.
        session.getNode(SAMPLE + "/topics").addNode("plain.dita", "nt:folder");
        // The topic reaches other content in every way the gatherer handles: a peer xref, an
        // external xref, a keyref, an xref to the folder, a conkeyref, a conref on an image
        // element, and an image href.
        putAsset(session, SAMPLE + "/topics/rules.dita", "<!DOCTYPE topic SYSTEM \"../topic.dtd\"><topic id=\"rules\"><title>R</title><body>"
                + "<p><xref href=\"peer.dita\" scope=\"peer\"/><xref href=\"tasks.dita\" scope=\"external\"/>"
                + "<xref keyref=\"intro-key\"/><xref href=\"plain.dita\"/></p>"
                + "<p conkeyref=\"intro-key/intro-p\"/>"
                + "<image class=\"- topic/image \" conref=\"../shared/library.dita#library/warn\"/>"
                + "<image href=\"../images/logo.svg\"/></body></topic>");
        DitaOtExecutor executor = executor(preset(session, OutputType.HTML5));
        List<Node> dependencies = new ArrayList<>();
        Set<String> images = new HashSet<>();
        // Fills both collections: the nodes to extract, which include the topic itself, and the
        // repository paths of images.
        executor.getFullDependencies(SAMPLE + "/topics/rules.dita", dependencies, images);
        Set<String> paths = new HashSet<>();
        for (Node node : dependencies) {
            paths.add(node.getPath());
        }
        // intro comes in through intro-key and library through the conref. The peer xref, the
        // external xref to tasks and the folder are left out.
        assertEquals(Set.of("/topics/rules.dita", "/topics/intro.dita", "/shared/library.dita", "/images/logo.svg"),
                paths.stream().map(p -> p.substring(SAMPLE.length())).collect(Collectors.toSet()));
        // Only the image href counts as an image; the image element with a conref points at a
        // topic, so library appears only among the dependencies.
        assertEquals(Set.of(SAMPLE + "/images/logo.svg"), images);
        // The ancestor ends with a slash. Across topics/, shared/ and images/ it is the sample
        // folder; for two files in topics/ it is SAMPLE/topics/.
        assertEquals(SAMPLE + "/", executor.findDeepestCommonAncestor(dependencies));
        assertEquals(SAMPLE + "/topics/", executor.findDeepestCommonAncestor(
                List.of(session.getNode(SAMPLE + "/topics/rules.dita"), session.getNode(SAMPLE + "/topics/intro.dita"))));
    }

    @Test
    void interruptedPublishWaitsForDitaOtWithoutSpinning() throws Exception {
        DitaOtExecutor executor = executor(preset(session, OutputType.PDF));
        // The command comes from interruptAndSleep, which sets the publishing thread's interrupt
        // flag just before the process is built.
        executor.setDitaOtService(new DitaOtService() {
            @Override
            public ProcessBuilder getDitaOtProcess(DitaOtDetailsDto dto) {
                return new ProcessBuilder(interruptAndSleep());
            }
        });
        // The publish must return within 30 seconds with the interrupt flag still set; exit value
        // 0 shows that the two-second sleep ran to its end.
        assertWaitsOutTheInterrupt(() -> executor.execute(OutputType.PDF));
        assertEquals(0, executor.getExitValue(), executor.getError());
    }
}
