/*
 * Publishes through an HTTP offload server, started once for the class on a free port, and
 * compares the result with a local publish. The offload map passed to the executor carries the
 * server URL, the shared folder and the sling home. The tests check that the offloaded output
 * matches the local one and that connections are released. They also check that an engine failure
 * becomes exit value -1, that missing settings stop the publish, and that an interrupt is waited
 * out.
 */
package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.example.OffloadServer;
import com.adobe.fmdita.output.OutputType;
import com.adobe.guides.core.dto.DitaOtDetailsDto;
import com.adobe.guides.core.service.DitaOtService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DitaOtOffloadTest extends Fixture {

    /**
     * Shared by all tests of the class: started in startServer and stopped, without delay, in
     * stopServer.
     */
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the tests read it back through getAddress().
        server = OffloadServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> offload(String url, String shared) {
        // Sling home is the working directory. When no shared folder is given, it defaults to
        // profiles below it.
        String slingHome = new File("").getAbsolutePath();
        return Map.of("publishing.offloaditaotserverurl", url, "publishing.offloadditaotmntfileloc",
                shared == null ? slingHome + "/profiles" : shared, "slinghome", slingHome);
    }

    private static DitaOtExecutor executor(String map, OutputType type, Map<String, String> offload) throws Exception {
        return new DitaOtExecutor(map, pool, new HashMap<>(), offload, session, preset(session, type));
    }

    /** The sockets this process holds open, the server's ends among them. */
    private static long openSockets() throws IOException {
        // Counts the entries of /proc/self/fd whose link target starts with "socket:", so it
        // depends on a Linux-style /proc. An entry closed between listing and reading throws, and
        // is counted as not a socket.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void offloadedPublishingGivesTheLocalOutput() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DitaOtExecutor offloaded = executor(MAP, OutputType.HTML5, offload(url, null));
        // Taken before the publish so that any connection left open shows up as a count above this
        // baseline.
        long sockets = openSockets();
        Path html = Paths.get(offloaded.execute(OutputType.HTML5));
        assertEquals(0, offloaded.getExitValue(), offloaded.getError());
        // Closed sockets may linger briefly, so this polls up to 50 times at 100 ms, about 5
        // seconds, before the count is compared.
        for (int i = 0; i < 50 && openSockets() > sockets; i++) {
            Thread.sleep(100);
        }
        assertEquals(sockets, openSockets(), "the connection to the server stays open");
        // The log carries the line written by the server's engine, so the run did go through the
        // server.
        assertTrue(offloaded.getError().contains("DITA-OT stand-in"));
        DitaOtExecutor local = executor(MAP, OutputType.HTML5, null);
        // Both runs are compared as sorted lists of file paths relative to their output folders.
        assertEquals(files(Paths.get(local.execute(OutputType.HTML5))), files(html));
    }

    @Test
    void failureAnswerAndMisconfiguration() throws Exception {
        // The title is never closed, so the topic is malformed and the engine run fails.
        putAsset(session, SAMPLE + "/topics/broken.dita", "<topic><title>Broken");
        putAsset(session, SAMPLE + "/broken.ditamap", "<map><topicref href=\"topics/broken.dita\"/></map>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DitaOtExecutor failed = executor(SAMPLE + "/broken.ditamap", OutputType.PDF, offload(url, null));
        failed.execute(OutputType.PDF);
        // The engine's exit code 1 is reported as exit value -1, with the real code kept in the
        // log text.
        assertEquals(-1, failed.getExitValue());
        assertTrue(failed.getError().contains("DITA-OT ended with exit code 1"), failed.getError());

        DitaOtExecutor misconfigured = executor(MAP, OutputType.HTML5, offload("", ""));
        // With an empty URL and an empty shared folder, execute returns an empty string and logs
        // both missing settings and a summary line.
        assertEquals("", misconfigured.execute(OutputType.HTML5));
        for (String line : new String[] {"Failed to run dita-ot, offloading configurations incorrect",
            "Shared File location on Offloaded instance not defined in configuration",
            "Offload Server URL not defined in configuration"}) {
            assertTrue(misconfigured.getError().contains(line), line);
        }
    }

    @Test
    void interruptedPublishWaitsForTheServerWithoutSpinning() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DitaOtExecutor executor = executor(MAP, OutputType.PDF, offload(url, null));
        // The offloaded path takes its command from getCommandAndArgs rather than from
        // getDitaOtProcess, so that is the method overridden to set the interrupt.
        executor.setDitaOtService(new DitaOtService() {
            @Override
            public List<String> getCommandAndArgs(DitaOtDetailsDto dto) {
                return interruptAndSleep();
            }
        });
        assertWaitsOutTheInterrupt(() -> executor.execute(OutputType.PDF));
        assertEquals(0, executor.getExitValue(), executor.getError());
    }
}
