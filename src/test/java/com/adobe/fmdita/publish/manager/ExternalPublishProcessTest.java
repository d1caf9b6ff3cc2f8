package com.adobe.fmdita.publish.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.example.PublishExample;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalPublishProcessTest {

    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        session = PublishExample.start(new File("stubs/host/sample"));
    }

    @AfterAll
    static void stop() {
        session.logout();
    }

    private ExternalPublishProcess run(long timeoutMillis, String... command) throws Exception {
        AtomicBoolean done = new AtomicBoolean(false);
        String history = PublishExample.createOutputHistory(session);
        ExternalPublishProcess process = new ExternalPublishProcess(new ProcessBuilder(command), timeoutMillis, done, history, session);
        process.run();
        assertTrue(done.get());
        assertTrue(session.getNode(history).hasProperty("executionTime"));
        return process;
    }

    @Test
    void exitCodeZeroSucceedsWithTheOutputInTheLog() throws Exception {
        ExternalPublishProcess process = run(10000, "sh", "-c", "echo hi; exit 0");
        assertTrue(process.success.get());
        assertTrue(process.getLog().contains("hi"), process.getLog());
        assertTrue(process.getLog().contains("Publish process completed"));
    }

    @Test
    void otherExitCodeFails() throws Exception {
        assertFalse(run(10000, "sh", "-c", "exit 3").success.get());
    }

    @Test
    void processIsStoppedAtTheTimeLimit() throws Exception {
        long start = System.currentTimeMillis();
        ExternalPublishProcess process = run(500, "sh", "-c", "echo started; sleep 30");
        long elapsed = System.currentTimeMillis() - start;
        assertFalse(process.success.get());
        assertTrue(elapsed < 5000, "took " + elapsed + "ms");
        assertTrue(process.getLog().contains("started"), process.getLog());
        assertTrue(process.getLog().contains("Publish process timeout"), process.getLog());
    }
}
