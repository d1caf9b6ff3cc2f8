/*
 * Runs shell commands through ExternalPublishProcess against one in-memory repository session
 * shared by all tests. Each test builds a process with a time limit, a done flag and a fresh
 * output history node, then runs it on the test thread. The helper first checks that the flag was
 * set and that executionTime was written to the history node, and only then are success and the
 * log examined. The commands need sh, head, tr and sleep on the path.
 */
package com.adobe.fmdita.publish.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.example.PublishExample;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalPublishProcessTest {

    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        // Static so the BeforeAll and AfterAll methods can share it; the sample content is loaded
        // once for the whole class.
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
        // Called directly rather than on another thread, so the checks below see whatever state
        // run leaves when it returns.
        process.run();
        assertTrue(done.get());
        assertTrue(session.getNode(history).hasProperty("executionTime"));
        return process;
    }

    @Test
    void otherExitCodeFails() throws Exception {
        // Any exit code other than success must leave success false, and 3 is chosen as an
        // arbitrary non-zero value.
        assertFalse(run(10000, "sh", "-c", "exit 3").success.get());
    }

    @Test
    void muchErrorOutputDoesNotHoldTheProcessUp() throws Exception {
        // Writes 200000 bytes of 'e' to stderr, far more than a pipe buffer holds. If that stream
        // were not read while the command runs, the command would block until the 5000 ms limit
        // and success would come back false.
        assertTrue(run(5000, "sh", "-c", "head -c 200000 /dev/zero | tr '\\0' e >&2").success.get());
    }

    @Test
    void processIsStoppedAtTheTimeLimit() throws Exception {
        long start = System.currentTimeMillis();
        // exec replaces the shell with sleep, so the printed pid is the sleeper's own; 30 s is far
        // beyond the 500 ms limit.
        ExternalPublishProcess process = run(500, "sh", "-c", "echo pid $$; exec sleep 30");
        long elapsed = System.currentTimeMillis() - start;
        assertFalse(process.success.get());
        // A bound of 5000 ms shows the run returned soon after the limit instead of waiting out
        // the 30 s sleep.
        assertTrue(elapsed < 5000, "took " + elapsed + "ms");
        Matcher pid = Pattern.compile("pid (\\d+)").matcher(process.getLog());
        assertTrue(pid.find(), process.getLog());
        assertTrue(process.getLog().contains("Publish process timeout"), process.getLog());
        // An empty result means the pid is already gone, which also counts as stopped.
        Optional<ProcessHandle> sleeper = ProcessHandle.of(Long.parseLong(pid.group(1)));
        // Allows the stopped command up to 2 s to exit before its liveness is checked.
        sleeper.ifPresent(p -> p.onExit().completeOnTimeout(p, 2, TimeUnit.SECONDS).join());
        assertFalse(sleeper.map(ProcessHandle::isAlive).orElse(false), "the command still runs");
    }
}
