/*
 * Checks how preset fields, publish properties and system properties become DITA-OT arguments and
 * files in the run folder. The areas covered are ditaval filters, -D properties, the metadata
 * file, incremental file lists, baselines and identifier-based file names. publish runs a fresh
 * local executor on the guide map with the given preset and returns it, so that each test can read
 * its log and run folder.
 */
package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DitaOtOptionsTest extends Fixture {

    private static DitaOtExecutor publish(Session session, Preset preset, Map<String, Object> properties) {
        // A null offload map keeps the run local; the properties map becomes -D arguments.
        DitaOtExecutor executor = new DitaOtExecutor(MAP, pool, properties, null, session, preset);
        executor.execute(preset.outputType);
        return executor;
    }

    @Test
    void ditavalFilesArePassedAsOneFilter() throws Exception {
        Preset preset = preset(session, OutputType.HTML5);
        // The middle path has no asset behind it.
        preset.ditaValPathList = new String[] {SAMPLE + "/filters/internal.ditaval",
            SAMPLE + "/filters/missing.ditaval", SAMPLE + "/filters/print.ditaval"};
        DitaOtExecutor executor = publish(session, preset, new HashMap<>());
        String run = executor.getTempOutputDirectoryPath();
        // Each existing ditaval is copied into the run folder and the copies are joined by ':' in
        // list order into one args.filter; the missing one is skipped.
        assertTrue(executor.getError().contains("arg: -Dargs.filter=" + run + "/internal.ditaval:" + run + "/print.ditaval\n"),
                executor.getError());

        // A preset without ditavals passes no args.filter at all.
        executor = publish(session, preset(session, OutputType.HTML5), new HashMap<>());
        assertFalse(executor.getError().contains("args.filter"));
    }

    @Test
    void propertiesReachTheLauncherOneArgumentEach() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("plain", "v");
        properties.put("spaced", "a  b");
        properties.put("list", new String[] {"x", "y"});
        properties.put("special", "say \"hi\" $HOME");
        String log = publish(session, preset(session, OutputType.PDF), properties).getError();
        for (String arg : new String[] {"-Dplain=v", "-Dspaced=a\u00a0b", "-Dlist=x;y", "-Dspecial=say\u00a0\"hi\"\u00a0$HOME"}) {
            assertTrue(log.contains("arg: " + arg + "\n"), arg + " in " + log);
        }
    }

    @Test
    void metadataFileHasAnEntryPerPublishedFile() throws Exception {
        Node metadata = session.getNode(SAMPLE + "/topics/overview.dita/jcr:content/metadata");
        // The properties are set on the asset's metadata node so that the metadata list can pick
        // them up.
        metadata.setProperty("dc:title", "Overview title");
        metadata.setProperty("dc:subject", new String[] {"a", "b"});
        session.save();
        Preset preset = preset(session, OutputType.HTML5);
        preset.metadataList = new String[] {"dc:title", "dc:subject"};
        DitaOtExecutor executor = publish(session, preset, new HashMap<>());
        JSONArray entries = new JSONArray(read(Paths.get(executor.getTempOutputDirectoryPath(), "metadata.json")));
        // metadata.json holds one entry per entry of the dependency map.
        assertEquals(executor.getDepMap().size(), entries.length());
        JSONObject overview = null;
        for (int i = 0; i < entries.length(); i++) {
            // fileName is relative to the common ancestor; MetadataManager strips that prefix,
            // leaving topics/overview.dita.
            if (entries.getJSONObject(i).getString("fileName").equals("topics/overview.dita")) {
                overview = entries.getJSONObject(i);
            }
        }
        JSONArray values = overview.getJSONArray("metadataProperties");
        // Values follow the order of metadataList. The multi-valued dc:subject is joined with ';'
        // into "a;b" and flagged as an array.
        assertEquals("Overview title", values.getJSONObject(0).getString("propertyValue"));
        assertEquals("a;b", values.getJSONObject(1).getString("propertyValue"));
        assertTrue(values.getJSONObject(1).getBoolean("array"));

        preset = preset(session, OutputType.HTML5);
        // With an empty metadata list, no metadata.json is written.
        preset.metadataList = new String[0];
        executor = publish(session, preset, new HashMap<>());
        assertFalse(Files.exists(Paths.get(executor.getTempOutputDirectoryPath(), "metadata.json")));
    }

    @Test
    void incrementalPublishExtractsOnlyTheSelectionAndWhatItNeeds() throws Exception {
        DitaOtExecutor executor = new DitaOtExecutor(MAP, pool, new HashMap<>(), null, session,
                preset(session, OutputType.HTML5));
        // The three lists name a submap, a single topic and the glossary map; only these and what
        // they reference should be extracted.
        executor.setFileListForPublish(new IncrementalPublishFilelist(List.of(SAMPLE + "/sub/sub.ditamap"),
                List.of(SAMPLE + "/topics/overview.dita"), List.of(SAMPLE + "/glossary.ditamap")));
        executor.execute(OutputType.HTML5);
        // Drops DITA-OT's temp folder and the build- output folders, leaving the extracted sources
        // and the run's own text files.
        List<String> files = files(Paths.get(executor.getTempOutputDirectoryPath())).stream()
                .filter(f -> !f.startsWith("temp/") && !f.startsWith("build-")).collect(Collectors.toList());
        // Sorted. The guide map, the image, library, intro, tasks and details are pulled in as
        // needs of the selection, beside error.txt and outputPath.txt.
        assertEquals(List.of("error.txt", "glossary.ditamap", "guide.ditamap", "images/logo.svg", "outputPath.txt",
                "shared/library.dita", "sub/sub.ditamap", "topics/details.dita", "topics/intro.dita",
                "topics/overview.dita", "topics/tasks.dita"), files);
    }

    @Test
    void baselinePublishesTheLabelledContent() throws Exception {
        Session labelled = loadSample();
        // Every asset is labelled at its current version first, so the edit made next is newer
        // than the label.
        labelAll(labelled.getNode(SAMPLE), "release-1");
        putAsset(labelled, SAMPLE + "/topics/overview.dita",
                "<topic id=\"overview\"><title>Edited</title><body><p>EDITED</p></body></topic>");
        Preset preset = preset(labelled, OutputType.HTML5);
        preset.useBaseline = true;
        preset.baselineName = "release-1";
        DitaOtExecutor executor = publish(labelled, preset, new HashMap<>());
        Path run = Paths.get(executor.getTempOutputDirectoryPath());
        // The baseline run extracts the labelled overview (title Overview), not the edited one,
        // and still copies the image and builds every page.
        assertTrue(read(run.resolve("topics/overview.dita")).contains("<title>Overview</title>"));
        assertTrue(Files.exists(run.resolve("images/logo.svg")));
        assertTrue(Files.exists(run.resolve("build-guide/topics/details.html")));

        preset = preset(labelled, OutputType.HTML5);
        preset.useBaseline = true;
        preset.baselineName = "release-9";
        executor = publish(labelled, preset, new HashMap<>());
        // An unknown label is reported with the label and the map path.
        assertTrue(executor.getError().contains("Baseline release-9 is not a version label of " + MAP));
        labelled.logout();
    }

    @Test
    void uuidHtml5NamesFilesByIdentifierAndLinksResolve() throws Exception {
        // Turns on identifier-based names; it is cleared in finally so that later tests publish
        // with path names.
        System.setProperty("fmdita.uuid", "true");
        try {
            DitaOtExecutor executor = publish(session, preset(session, OutputType.HTML5), new HashMap<>());
            Path run = Paths.get(executor.getTempOutputDirectoryPath());
            // Files are named GUID- followed by the node's repository identifier.
            String overview = "GUID-" + session.getNode(SAMPLE + "/topics/overview.dita").getIdentifier();
            String library = "GUID-" + session.getNode(SAMPLE + "/shared/library.dita").getIdentifier();
            String content = read(run.resolve(overview + ".dita"));
            // References between topics are rewritten to the new names, while the external href is
            // left unchanged.
            assertTrue(content.contains("conref=\"" + library + ".dita#library/warn\""), content);
            assertTrue(content.contains("href=\"https://example.com/widget\""));
            Path out = run.resolve("build-guide");
            List<String> pages = files(out);
            assertTrue(pages.contains(overview + ".html") && pages.contains(library + ".html"), pages.toString());
            // Every href in every generated page must name a file that exists next to that page.
            Pattern link = Pattern.compile("href=\"([^\"]*)\"");
            for (String page : pages) {
                Matcher matcher = link.matcher(read(out.resolve(page)));
                while (matcher.find()) {
                    assertTrue(Files.exists(out.resolve(page).resolveSibling(matcher.group(1))), page + " -> " + matcher.group(1));
                }
            }
        } finally {
            System.clearProperty("fmdita.uuid");
        }
    }
}
