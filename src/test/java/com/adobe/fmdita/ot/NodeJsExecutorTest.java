/*
 * Prepares a PDF project on disk for the Node.js engine and runs it. The tests check the project
 * layout, how presets stored on the map or in a folder profile are rewritten, single-topic
 * payloads, version diffs, and the failure paths. extractFilesAndDependenciesOnDisk must come
 * first, and the NodeJsDto it returns is then passed to executeNodeProcess. The stored preset is
 * chosen by the preset's outputName, and the presets are stored once in the shared session and
 * again in the separately loaded session of the diff test.
 */
package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.output.dto.TopicsDTO;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.guides.core.dto.NodeJsDto;
import com.adobe.guides.core.service.NodeJsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeJsExecutorTest extends Fixture {

    @BeforeAll
    static void storeSamplePresets() throws Exception {
        // Stored in the shared session for all tests; versionDiffWritesTheLabelledContentBeside
        // repeats this for its own session.
        storePresets(session);
    }

    private static void storePreset(Session session, String path, String name, String xml) throws Exception {
        // getOrCreateByPath creates missing parents, so the same paths work in a freshly loaded
        // session.
        Node preset = JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
        preset.setProperty("preset-name", name);
        preset.setProperty("preset-data", "<preset>" + xml + "</preset>");
        session.save();
    }

    private static void storePresets(Session session) throws Exception {
        putAsset(session, SAMPLE + "/meta.xmp", "<x:xmpmeta xmlns:x=\"urn:example:xmp\"/>");
        // The map's own preset: a ${title} file name, a ditaval condition, an XMP file, diff
        // baseline v1 and split PDF.
        storePreset(session, MAP + "/jcr:content/presets/p1", "pdf", "<fileName>${title}</fileName>"
                + "<conditionMode>ditaval</conditionMode><ditaValPath>" + SAMPLE + "/filters/internal.ditaval</ditaValPath>"
                + "<xmpFilePath>" + SAMPLE + "/meta.xmp</xmpFilePath><diffBaseline>v1</diffBaseline>"
                + "<pdf><splitPdf>true</splitPdf></pdf>");
        // The condition preset named print points at print.ditaval; team-pdf refers to it by name.
        JcrUtils.getOrCreateByPath(MAP + "/jcr:content/conditionpresets/print", "nt:unstructured", session)
                .setProperty("ditavalPath", SAMPLE + "/filters/print.ditaval");
        // Stored in a folder profile rather than on the map; its file name mixes a known variable
        // with an unknown one.
        storePreset(session, "/var/dxml/folderprofiles/team/presets/p2", "team-pdf", "<fileName>${presetname}-${unknown}.PDF</fileName>"
                + "<conditionMode>condition_preset</conditionMode><conditionPreset>print</conditionPreset>");
        // Uses condition_preset mode but names no condition preset.
        storePreset(session, "/var/dxml/folderprofiles/team/presets/p3", "unnamed-condition",
                "<conditionMode>condition_preset</conditionMode>");
    }

    private static NodeJsExecutor executor(Session session, Preset preset) {
        return new NodeJsExecutor(MAP, pool, new HashMap<>(), session, preset, new Schema2JsonUtil());
    }

    /**
     * outputName selects the stored preset whose preset-name matches.
     */
    private static Preset preset(Session session, String name) throws Exception {
        Preset preset = preset(session, OutputType.PDF);
        preset.outputName = name;
        return preset;
    }

    @Test
    void wholeMapIsPreparedAndPublished() throws Exception {
        Preset preset = preset(session, "pdf");
        NodeJsExecutor executor = executor(session, preset);
        // A null payload prepares the whole map.
        NodeJsDto dto = executor.extractFilesAndDependenciesOnDisk(preset, null);
        Path pdf = Paths.get(executor.executeNodeProcess(dto, preset));
        // ${title} resolves to the map's title, giving "Widget Guide.pdf".
        assertEquals("Widget Guide.pdf", pdf.getFileName().toString());
        assertTrue(read(pdf).contains("topics/details.dita"));
        assertEquals(0, executor.getExitValue());
        assertTrue(executor.getError().contains("PDF engine stand-in wrote"), executor.getError());

        Path project = Paths.get(executor.getTempOutputDirectoryPath(), "PDFProject");
        // The preset is rewritten with paths relative to publish/presets: two levels up for
        // condition and xmp, one up for the template.
        String written = read(project.resolve("publish/presets/pdf.preset"));
        assertTrue(written.contains("<ditaValPath>../../condition/internal.ditaval</ditaValPath>"), written);
        assertTrue(written.contains("<template>../templates/Basic/pdf.tpl</template>"));
        assertTrue(written.contains("<xmpFilePath>../../xmp/meta.xmp</xmpFilePath>"));
        for (String file : new String[] {"condition/internal.ditaval", "publish/templates/Basic/pdf.tpl",
            "xmp/meta.xmp", "contents/guide.ditamap", "contents/topics/intro.dita", "contents/images/logo.svg"}) {
            assertTrue(Files.exists(project.resolve(file)), file);
        }
        // keyspace.json maps each key to its href relative to the map's folder and to its content;
        // a key without content gets "".
        JSONObject keys = new JSONObject(read(project.resolve("contents/dtd/keyspace.json")));
        assertEquals("topics/intro.dita", keys.getJSONObject("intro-key").getString("href"));
        assertEquals("Widget", keys.getJSONObject("product").getString("content"));
        assertEquals("", keys.getJSONObject("overview").getString("content"));
        // There is a single catalog entry, and its value names the JSON file of the parsed DTD,
        // which holds each element's content model.
        JSONObject catalog = new JSONObject(read(project.resolve("contents/dtd/catalog.json")));
        assertEquals(1, catalog.length());
        JSONObject schema = new JSONObject(read(project.resolve("contents/dtd/" + catalog.getString("null../topic.dtd") + ".json")));
        assertEquals("(title,body?)", schema.getJSONObject("elements").getString("topic"));
    }

    @Test
    void folderProfilePresetWithConditionPreset() throws Exception {
        Preset preset = preset(session, "team-pdf");
        NodeJsExecutor executor = executor(session, preset);
        NodeJsDto dto = executor.extractFilesAndDependenciesOnDisk(preset, null);
        // ${presetname} is replaced by the preset name, the unknown variable is kept as written,
        // and the extension keeps its case.
        assertEquals("team-pdf-${unknown}.PDF", preset.fileName);
        Path project = Paths.get(executor.getTempOutputDirectoryPath(), "PDFProject");
        // The named condition preset is resolved to its ditaval, which is copied into condition/,
        // and the written preset switches to ditaval mode.
        assertTrue(Files.exists(project.resolve("condition/print.ditaval")));
        String written = read(project.resolve("publish/presets/team-pdf.preset"));
        assertTrue(written.contains("<conditionMode>ditaval</conditionMode>"), written);
        assertTrue(written.contains("<ditaValPath>../../condition/print.ditaval</ditaValPath>"), written);
        assertTrue(Files.exists(Paths.get(executor.executeNodeProcess(dto, preset))));

        // With no condition preset named, nothing is resolved and the mode stays condition_preset.
        Preset unnamed = preset(session, "unnamed-condition");
        executor = executor(session, unnamed);
        executor.extractFilesAndDependenciesOnDisk(unnamed, null);
        written = read(Paths.get(executor.getTempOutputDirectoryPath(), "PDFProject/publish/presets/unnamed-condition.preset"));
        assertTrue(written.contains("<conditionMode>condition_preset</conditionMode>"), written);
    }

    @Test
    void singleTopicWritesThePayload() throws Exception {
        Preset preset = preset(session, "pdf");
        NodeJsExecutor executor = executor(session, preset);
        // Two topics with their text, one path that climbs out of the sample folder, one image and
        // a TOC string.
        MultipleFilesPayloadDTO payload = new MultipleFilesPayloadDTO(List.of(
                new TopicsDTO(SAMPLE + "/topics/a.dita", "<topic id=\"a\"><title>A</title></topic>"),
                new TopicsDTO(SAMPLE + "/topics/b.dita", "<topic id=\"b\"><title>B</title></topic>"),
                new TopicsDTO(SAMPLE + "/topics/../../../../escape.dita", "<topic id=\"e\"/>")),
                List.of(SAMPLE + "/images/logo.svg"), "<toc><topicref href=\"topics/a.dita\"/></toc>");
        NodeJsDto dto = executor.extractFilesAndDependenciesOnDisk(preset, payload);
        Path run = Paths.get(executor.getTempOutputDirectoryPath());
        Path contents = run.resolve("PDFProject/contents");
        // Topic text is written exactly as given.
        assertEquals("<topic id=\"a\"><title>A</title></topic>", read(contents.resolve("topics/a.dita")));
        assertTrue(Files.exists(contents.resolve("topics/b.dita")));
        assertTrue(Files.exists(contents.resolve("images/logo.svg")));
        assertTrue(read(run.resolve("PDFProject/toc/Default.toc")).contains("topics/a.dita"));
        // The climbing path must not produce a file beside the run folder.
        assertFalse(Files.exists(run.getParent().resolve("escape.dita")));
        // A payload run writes splitPdf false, even though the stored preset says true.
        assertTrue(read(run.resolve("PDFProject/publish/presets/pdf.preset")).contains("<splitPdf>false</splitPdf>"));
        assertTrue(read(Paths.get(executor.executeNodeProcess(dto, preset))).contains("topics/b.dita"));
    }

    @Test
    void versionDiffWritesTheLabelledContentBeside() throws Exception {
        Session labelled = loadSample();
        storePresets(labelled);
        // Labelled v1 to match the stored preset's diffBaseline, then tasks is edited so the two
        // versions differ.
        labelAll(labelled.getNode(SAMPLE), "v1");
        putAsset(labelled, SAMPLE + "/topics/tasks.dita", "<topic id=\"tasks\"><title>Edited</title></topic>");
        Preset preset = preset(labelled, "pdf");
        NodeJsExecutor executor = executor(labelled, preset);
        NodeJsDto dto = executor.extractFilesAndDependenciesOnDisk(preset, null);
        Path contents = Paths.get(executor.getTempOutputDirectoryPath(), "PDFProject/contents");
        // The current text goes to contents/topics and the labelled version to
        // contents/contents/topics.
        assertTrue(read(contents.resolve("topics/tasks.dita")).contains("Edited"));
        assertTrue(read(contents.resolve("contents/topics/tasks.dita")).contains("<title>Tasks</title>"));
        // The labelled copies are not listed in the PDF.
        assertFalse(read(Paths.get(executor.executeNodeProcess(dto, preset))).contains("contents/topics/"));
        labelled.logout();
    }

    @Test
    void noPresetWithTheOutputsName() throws Exception {
        Preset preset = preset(session, "unknown");
        GuidesException e = assertThrows(GuidesException.class, () -> executor(session, preset).extractFilesAndDependenciesOnDisk(preset, null));
        // No stored preset is named unknown, so extraction fails with a GuidesException whose
        // cause carries this message.
        assertEquals("Preset Parser is not available", e.getCause().getMessage());
    }

    @Test
    void interruptedPublishWaitsForTheEngineWithoutSpinning() throws Exception {
        Preset preset = preset(session, "pdf");
        // setNodeJsService returns the executor, so the override can be chained onto its
        // construction.
        NodeJsExecutor executor = executor(session, preset).setNodeJsService(new NodeJsService() {
            @Override
            public ProcessBuilder getNodeJsProcess(NodeJsDto dto) {
                return new ProcessBuilder(interruptAndSleep());
            }
        });
        // Extraction runs inside the timed block as well; only the engine command sets the
        // interrupt.
        assertWaitsOutTheInterrupt(() -> executor.executeNodeProcess(executor.extractFilesAndDependenciesOnDisk(preset, null), preset));
        assertEquals(0, executor.getExitValue(), executor.getError());
    }

    @Test
    void cancelledJobStopsTheExtraction() throws Exception {
        Preset preset = preset(session, "pdf");
        NodeJsExecutor executor = executor(session, preset);
        // A job that answers true makes the extraction stop, and the GuidesException thrown has a
        // CancellationException at its root.
        executor.job = () -> true;
        GuidesException e = assertThrows(GuidesException.class, () -> executor.extractFilesAndDependenciesOnDisk(preset, null));
        assertTrue(ExceptionUtils.getRootCause(e) instanceof CancellationException, e.toString());
    }
}
