package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.publish.manager.PublishThreadManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DitaOtOptionsTest {

    private static Session session;
    private static PublishThreadManagerImpl pool;

    @BeforeAll
    static void start() throws Exception {
        session = Fixture.start();
        pool = Fixture.pool();
    }

    @AfterAll
    static void stop() {
        pool.deactivate();
        session.logout();
    }

    private static DitaOtExecutor publish(Session session, Preset preset, Map<String, Object> properties) {
        DitaOtExecutor executor = new DitaOtExecutor(Fixture.MAP, pool, properties, null, session, preset);
        executor.execute(preset.outputType);
        return executor;
    }

    private static List<String> files(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).collect(Collectors.toList());
        }
    }

    @Test
    void ditavalFilesArePassedAsOneFilter() throws Exception {
        Preset preset = Fixture.preset(session, OutputType.HTML5);
        preset.ditaValPathList = new String[] {Fixture.SAMPLE + "/filters/internal.ditaval",
            Fixture.SAMPLE + "/filters/missing.ditaval", Fixture.SAMPLE + "/filters/print.ditaval"};
        DitaOtExecutor executor = publish(session, preset, new HashMap<>());
        String run = executor.getTempOutputDirectoryPath();
        assertTrue(executor.getError().contains("arg: -Dargs.filter=" + run + "/internal.ditaval:" + run + "/print.ditaval\n"),
                executor.getError());

        executor = publish(session, Fixture.preset(session, OutputType.HTML5), new HashMap<>());
        assertFalse(executor.getError().contains("args.filter"));
    }

    @Test
    void propertiesReachTheLauncherOneArgumentEach() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("plain", "v");
        properties.put("spaced", "a  b");
        properties.put("list", new String[] {"x", "y"});
        properties.put("special", "say \"hi\" $HOME");
        String log = publish(session, Fixture.preset(session, OutputType.PDF), properties).getError();
        for (String arg : new String[] {"-Dplain=v", "-Dspaced=a\u00a0b", "-Dlist=x;y", "-Dspecial=say\u00a0\"hi\"\u00a0$HOME"}) {
            assertTrue(log.contains("arg: " + arg + "\n"), arg + " in " + log);
        }
    }

    @Test
    void metadataFileHasAnEntryPerPublishedFile() throws Exception {
        Node metadata = session.getNode(Fixture.SAMPLE + "/topics/overview.dita/jcr:content/metadata");
        metadata.setProperty("dc:title", "Overview title");
        metadata.setProperty("dc:subject", new String[] {"a", "b"});
        session.save();
        Preset preset = Fixture.preset(session, OutputType.HTML5);
        preset.metadataList = new String[] {"dc:title", "dc:subject"};
        DitaOtExecutor executor = publish(session, preset, new HashMap<>());
        JSONArray entries = new JSONArray(Fixture.read(Paths.get(executor.getTempOutputDirectoryPath(), "metadata.json")));
        assertEquals(executor.getDepMap().size(), entries.length());
        JSONObject overview = null;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("fileName").equals("topics/overview.dita")) {
                overview = entries.getJSONObject(i);
            }
        }
        JSONArray values = overview.getJSONArray("metadataProperties");
        assertEquals("Overview title", values.getJSONObject(0).getString("propertyValue"));
        assertEquals("a;b", values.getJSONObject(1).getString("propertyValue"));
        assertTrue(values.getJSONObject(1).getBoolean("array"));

        preset = Fixture.preset(session, OutputType.HTML5);
        preset.metadataList = new String[0];
        executor = publish(session, preset, new HashMap<>());
        assertFalse(Files.exists(Paths.get(executor.getTempOutputDirectoryPath(), "metadata.json")));
    }

    @Test
    void incrementalPublishExtractsOnlyTheSelectionAndWhatItNeeds() throws Exception {
        DitaOtExecutor executor = new DitaOtExecutor(Fixture.MAP, pool, new HashMap<>(), null, session,
                Fixture.preset(session, OutputType.HTML5));
        executor.setFileListForPublish(new IncrementalPublishFilelist(List.of(Fixture.SAMPLE + "/sub/sub.ditamap"),
                List.of(Fixture.SAMPLE + "/topics/overview.dita"), List.of(Fixture.SAMPLE + "/glossary.ditamap")));
        executor.execute(OutputType.HTML5);
        List<String> files = files(Paths.get(executor.getTempOutputDirectoryPath())).stream()
                .filter(f -> !f.startsWith("temp/") && !f.startsWith("build-")).collect(Collectors.toList());
        assertEquals(List.of("error.txt", "glossary.ditamap", "guide.ditamap", "images/logo.svg", "outputPath.txt",
                "shared/library.dita", "sub/sub.ditamap", "topics/details.dita", "topics/intro.dita",
                "topics/overview.dita", "topics/tasks.dita"), files.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void baselinePublishesTheLabelledContent() throws Exception {
        Session labelled = Fixture.start();
        Fixture.labelAll(labelled.getNode(Fixture.SAMPLE), "release-1");
        Fixture.putAsset(labelled, Fixture.SAMPLE + "/topics/overview.dita",
                "<topic id=\"overview\"><title>Edited</title><body><p>EDITED</p></body></topic>");
        Preset preset = Fixture.preset(labelled, OutputType.HTML5);
        preset.useBaseline = true;
        preset.baselineName = "release-1";
        DitaOtExecutor executor = publish(labelled, preset, new HashMap<>());
        Path run = Paths.get(executor.getTempOutputDirectoryPath());
        assertTrue(Fixture.read(run.resolve("topics/overview.dita")).contains("<title>Overview</title>"));
        assertTrue(Files.exists(run.resolve("images/logo.svg")));
        assertTrue(Files.exists(run.resolve("build-guide/topics/details.html")));

        preset = Fixture.preset(labelled, OutputType.HTML5);
        preset.useBaseline = true;
        preset.baselineName = "release-9";
        executor = publish(labelled, preset, new HashMap<>());
        assertTrue(executor.getError().contains("Baseline release-9 is not a version label of " + Fixture.MAP));
        labelled.logout();
    }

    @Test
    void uuidHtml5NamesFilesByIdentifierAndLinksResolve() throws Exception {
        System.setProperty("fmdita.uuid", "true");
        try {
            DitaOtExecutor executor = publish(session, Fixture.preset(session, OutputType.HTML5), new HashMap<>());
            Path run = Paths.get(executor.getTempOutputDirectoryPath());
            String overview = "GUID-" + session.getNode(Fixture.SAMPLE + "/topics/overview.dita").getIdentifier();
            String library = "GUID-" + session.getNode(Fixture.SAMPLE + "/shared/library.dita").getIdentifier();
            assertTrue(Fixture.read(run.resolve(overview + ".dita")).contains("conref=\"" + library + ".dita#library/warn\""));
            Path out = run.resolve("build-guide");
            List<String> pages = files(out);
            assertTrue(pages.contains(overview + ".html") && pages.contains(library + ".html"), pages.toString());
            Pattern link = Pattern.compile("href=\"([^\"]*)\"");
            for (String page : pages) {
                Matcher matcher = link.matcher(Fixture.read(out.resolve(page)));
                while (matcher.find()) {
                    assertTrue(Files.exists(out.resolve(page).resolveSibling(matcher.group(1))), page + " -> " + matcher.group(1));
                }
            }
        } finally {
            System.clearProperty("fmdita.uuid");
        }
    }
}
