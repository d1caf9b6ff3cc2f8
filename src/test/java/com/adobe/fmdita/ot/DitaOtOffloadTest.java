package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.example.OffloadServer;
import com.adobe.fmdita.output.OutputType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DitaOtOffloadTest extends Fixture {

    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = OffloadServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> offload(String url, String shared) {
        String slingHome = new File("").getAbsolutePath();
        return Map.of("publishing.offloaditaotserverurl", url, "publishing.offloadditaotmntfileloc",
                shared == null ? slingHome + "/profiles" : shared, "slinghome", slingHome);
    }

    private static DitaOtExecutor executor(String map, OutputType type, Map<String, String> offload) throws Exception {
        return new DitaOtExecutor(map, pool, new HashMap<>(), offload, session, preset(session, type));
    }

    @Test
    void offloadedPublishingGivesTheLocalOutput() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DitaOtExecutor offloaded = executor(MAP, OutputType.HTML5, offload(url, null));
        Path html = Paths.get(offloaded.execute(OutputType.HTML5));
        assertEquals(0, offloaded.getExitValue(), offloaded.getError());
        assertTrue(offloaded.getError().contains("DITA-OT stand-in"));
        DitaOtExecutor local = executor(MAP, OutputType.HTML5, null);
        assertEquals(files(Paths.get(local.execute(OutputType.HTML5))), files(html));
    }

    @Test
    void failureAnswerAndMisconfiguration() throws Exception {
        putAsset(session, SAMPLE + "/topics/broken.dita", "<topic><title>Broken");
        putAsset(session, SAMPLE + "/broken.ditamap", "<map><topicref href=\"topics/broken.dita\"/></map>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DitaOtExecutor failed = executor(SAMPLE + "/broken.ditamap", OutputType.PDF, offload(url, null));
        failed.execute(OutputType.PDF);
        assertEquals(-1, failed.getExitValue());
        assertTrue(failed.getError().contains("DITA-OT ended with exit code 1"), failed.getError());

        DitaOtExecutor misconfigured = executor(MAP, OutputType.HTML5, offload("", ""));
        assertEquals("", misconfigured.execute(OutputType.HTML5));
        for (String line : new String[] {"Failed to run dita-ot, offloading configurations incorrect",
            "Shared File location on Offloaded instance not defined in configuration",
            "Offload Server URL not defined in configuration"}) {
            assertTrue(misconfigured.getError().contains(line), line);
        }
    }
}
