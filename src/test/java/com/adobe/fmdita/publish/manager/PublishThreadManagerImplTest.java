/*
 * Checks how PublishThreadManagerImpl sizes its pool and how it serializes tasks queued under the
 * same file name. Every wait uses a timeout, so a misbehaving pool fails the test instead of
 * hanging it. Each test activates a fresh pool through the helper and deactivates it at the end.
 * Every task queued with queueFMPSTask calls dequeueFMPSTask with its own name as its last step,
 * and the ordering checks depend on that.
 */
package com.adobe.fmdita.publish.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PublishThreadManagerImplTest {

    /**
     * Null leaves threadpool.size out of the map entirely; any other value is passed as given, so
     * both a String and an Integer 0 reach activate.
     */
    private static PublishThreadManagerImpl activate(Object size) {
        PublishThreadManagerImpl pool = new PublishThreadManagerImpl();
        pool.activate(size == null ? Collections.emptyMap() : Map.of("threadpool.size", size));
        return pool;
    }

    @Test
    void configuredSizeRunsThatManyTasksAtOnce() throws Exception {
        // above the default of half the processors on any machine
        int size = Runtime.getRuntime().availableProcessors() + 1;
        // On an 8-processor machine this is 9, which is more than the default of 4 would allow.
        PublishThreadManagerImpl pool = activate(String.valueOf(size));
        // The barrier opens only when all size tasks are waiting at the same moment. With fewer
        // threads, the waiting tasks time out after 5 s, the latch never reaches zero and the
        // check at 113 fails.
        CyclicBarrier all = new CyclicBarrier(size);
        CountDownLatch done = new CountDownLatch(size);
        Runnable task = () -> {
            try {
                all.await(5, TimeUnit.SECONDS);
                done.countDown();
            } catch (Exception e) {
                // the latch stays open
            }
        };
        for (int i = 0; i < size; i++) {
            pool.queuePublishTask(task);
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        pool.deactivate();
    }

    @Test
    void unsetAndZeroSizesFallBackToTheDefault() throws Exception {
        // Null means the key is unset and 0 is an Integer zero; in both cases the pool must still
        // run a task.
        for (Object size : new Object[] {null, 0}) {
            PublishThreadManagerImpl pool = activate(size);
            CountDownLatch ran = new CountDownLatch(1);
            pool.queuePublishTask(ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS), "size " + size);
            pool.deactivate();
        }
    }

    @Test
    void tasksOfOneFileRunOneAtATimeInOrderWhileOtherFilesRun() throws Exception {
        // Four threads leave room for the task of "b" to run while the first task of "a" is
        // blocked.
        PublishThreadManagerImpl pool = activate("4");
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch otherRan = new CountDownLatch(1);
        CountDownLatch allDone = new CountDownLatch(3);
        // a1 keeps its thread until release, so a2 and a3 must wait behind it under the same name.
        pool.queueFMPSTask(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            order.add("a1");
            allDone.countDown();
            pool.dequeueFMPSTask("a");
        }, "a");
        for (String name : new String[] {"a2", "a3"}) {
            pool.queueFMPSTask(() -> {
                order.add(name);
                allDone.countDown();
                pool.dequeueFMPSTask("a");
            }, "a");
        }
        pool.queueFMPSTask(() -> {
            order.add("b1");
            otherRan.countDown();
            pool.dequeueFMPSTask("b");
        }, "b");
        assertTrue(otherRan.await(5, TimeUnit.SECONDS));
        // Only b1 has run at this point, which shows that a2 and a3 did not start beside the
        // blocked a1 and that "b" was not held up by "a".
        assertEquals(List.of("b1"), order);
        release.countDown();
        assertTrue(allDone.await(5, TimeUnit.SECONDS));
        // Once released, the tasks of "a" run in the order they were queued.
        assertEquals(List.of("b1", "a1", "a2", "a3"), order);

        // After all three tasks of "a" have dequeued, a new task under that name must still run,
        // so the name is not left blocked.
        CountDownLatch again = new CountDownLatch(1);
        pool.queueFMPSTask(again::countDown, "a");
        assertTrue(again.await(5, TimeUnit.SECONDS));
        pool.deactivate();
    }
}
