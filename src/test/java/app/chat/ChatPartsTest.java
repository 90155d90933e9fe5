/*
 * Plain JUnit tests of the chat helpers. GenerationalExecutor and BoundEventDispatcher post into a
 * captured list, so the test decides when each task runs and can change state in between.
 * RoomTracker, CloseableGate and LogoutCoordinator are checked for duplicates, closing, and their
 * outcomes on failure and after cancel.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Test;

public class ChatPartsTest {
    @Test
    public void generationGuardsDropStaleWork() {
        List<Runnable> queue = new ArrayList<>();
        // queue::add stands as the underlying executor, capturing tasks without running them.
        GenerationalExecutor executor = new GenerationalExecutor(queue::add);
        List<Object> got = new ArrayList<>();
        // old is queued before invalidate but delivers nothing when run. The null post is never
        // queued, which is why the queue holds two tasks and only new arrives.
        executor.post("old", v -> got.add(v));
        executor.invalidate();
        executor.post("new", v -> got.add(v));
        executor.post(null, v -> got.add(v));
        assertEquals(2, queue.size());
        queue.forEach(Runnable::run);
        assertEquals(List.of("new"), got);

        BoundEventDispatcher.RoomBinding[] binding = {new BoundEventDispatcher.RoomBinding("r1", 2)};
        BoundEventDispatcher dispatcher = new BoundEventDispatcher(executor, () -> binding[0]);
        queue.clear();
        dispatcher.publishIfCurrent("r1", 2, (Object p) -> got.add(p), Map.of("n", 1));
        dispatcher.publishIfCurrent("r1", 2, (Object p) -> got.add(p), Map.of("n", 2));
        // Current is checked when the task runs, not when it is published. The second publish
        // matched at publish time, but the binding moved to generation 3 before it ran, so it is
        // dropped.
        queue.remove(0).run();
        binding[0] = new BoundEventDispatcher.RoomBinding("r1", 3);
        queue.remove(0).run();
        assertEquals(List.of("new", Map.of("n", 1)), got);

        RoomTracker tracker = new RoomTracker();
        // The same room with the same number counts only once, and a new number records again.
        assertTrue(tracker.recordRoom("r1", 1));
        assertFalse(tracker.recordRoom("r1", 1));
        assertTrue(tracker.recordRoom("r1", 2));

        AtomicInteger closes = new AtomicInteger();
        CloseableGate gate = new CloseableGate(null, () -> {
            closes.incrementAndGet();
            return Unit.INSTANCE;
        });
        assertEquals("in", gate.runIfOpen(() -> "in"));
        assertEquals("idle", gate.runWhenIdle(() -> "idle"));
        gate.closeGate();
        // After closeGate, runIfOpen returns null without running the block, and the close
        // callback has run exactly once.
        assertNull(gate.runIfOpen(() -> "late"));
        assertEquals(1, closes.get());
    }

    /**
     * Waits up to five seconds for an outcome and fails if none arrives.
     */
    private static LogoutOutcome next(BlockingQueue<LogoutOutcome> outcomes) throws InterruptedException {
        LogoutOutcome outcome = outcomes.poll(5, TimeUnit.SECONDS);
        assertTrue(outcome != null);
        return outcome;
    }

    @Test
    public void logoutOutcomes() throws Exception {
        BlockingQueue<LogoutOutcome> outcomes = new LinkedBlockingQueue<>();
        AtomicInteger calls = new AtomicInteger();
        // A failing logout is code -1, a failing check is still logged in; neither is kept.
        LogoutCoordinator failing = new LogoutCoordinator(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("down");
        }, () -> {
            throw new IllegalStateException("unknown");
        }, Executors.newSingleThreadExecutor(), Runnable::run);
        // Outcomes are delivered through Runnable::run, so they arrive on the worker thread, hence
        // the blocking queue.
        failing.requestLogout(o -> outcomes.add((LogoutOutcome) o));
        LogoutOutcome failed = next(outcomes);
        assertEquals(-1, failed.code);
        assertTrue(failed.stillLoggedIn);
        assertFalse(failed.finished);
        // The second request calls logout again, making two calls, so a failed outcome is not
        // reused.
        failing.requestLogout(o -> outcomes.add((LogoutOutcome) o));
        next(outcomes);
        assertEquals(2, calls.get());

        // After cancel the worker refuses: the fallback outcome.
        failing.cancel();
        // Even with the worker shut down, the callback still receives an outcome.
        failing.requestLogout(o -> outcomes.add((LogoutOutcome) o));
        LogoutOutcome fallback = next(outcomes);
        assertEquals(-1, fallback.code);
        assertTrue(fallback.stillLoggedIn);
        assertFalse(fallback.finished);
    }
}
