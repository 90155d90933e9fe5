/*
 * Tests GiftManager against a loopback HTTP server that logs every requested path, holds
 * "/blocked.mp4" until the gate latch opens, answers "/missing.mp4" with 404 and sends a small
 * movie header for any other path. Each test attaches the manager to a fresh FrameLayout and
 * counts its children to tell whether a play is showing. Callbacks record each (code, message,
 * data) answer in a list. await polls a condition in real time while draining the main looper, and
 * advance moves the looper clock forward without waiting.
 */
package app.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import app.bridge.GiftPlayCallback;
import com.sun.net.httpserver.HttpServer;
import gift.GiftPriority;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GiftManagerTest {
    /**
     * Synchronized because the server's handler thread appends paths while the test thread reads
     * the size and compares the list.
     */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    /**
     * One count-down releases a handler parked on "/blocked.mp4"; tearDown counts down too, so a
     * handler still waiting can finish before the server stops.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Each entry holds the callback's code, message and data, in that order.
     */
    private final List<Object[]> answers = new ArrayList<>();
    private HttpServer server;
    private String base;
    private GiftManager gifts;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetched.add(path);
            try {
                // With no executor set, the handler runs on the server's own thread, so while this
                // one waits no other request is served.
                if (path.equals("/blocked.mp4")) gate.await();
            } catch (InterruptedException ignored) {
            }
            // a movie header of 500 ms: moov { mvhd v0, timescale 1000, duration 500 }
            byte[] body = ByteBuffer.allocate(36).putInt(36).putInt(0x6d6f6f76).putInt(28).putInt(0x6d766864)
                    .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(500).array();
            boolean missing = path.equals("/missing.mp4");
            // Length -1 means the 404 has no body; the 200 declares the exact body length.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        gifts = new GiftManager(RuntimeEnvironment.getApplication());
        container = new FrameLayout(RuntimeEnvironment.getApplication());
        // Plays need an attached container; its child count is what the tests read.
        gifts.attach(container);
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private GiftPlayCallback callback(int quantity) {
        // Returns Unit.INSTANCE because the callback is a Kotlin function type.
        return new GiftPlayCallback((code, message, data) -> {
            answers.add(new Object[] {code, message, data});
            return Unit.INSTANCE;
        }, quantity);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each round drains the main looper so
        // work posted by other threads runs before the next check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void advance(long ms) {
        // Runs main-looper messages that fall due within ms of simulated time, with no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void preloadFetchesByPriorityAndServesLaterPlay() throws Exception {
        gifts.preload(List.of(base + "/blocked.mp4", base + "/later.mp4"), GiftPriority.BACKGROUND);
        gifts.preload(List.of(base + "/soon.mp4"), GiftPriority.EVENT);
        // Waiting for the first fetch ensures "/soon.mp4" is queued while "/blocked.mp4" is still
        // in flight.
        await(() -> fetched.size() == 1);
        gate.countDown();
        await(() -> fetched.size() == 3);
        // The EVENT item was fetched ahead of the BACKGROUND item queued before it.
        assertEquals(List.of("/blocked.mp4", "/soon.mp4", "/later.mp4"), fetched);

        gifts.play(base + "/soon.mp4", 1, false, callback(1));
        await(() -> container.getChildCount() == 1);
        // Still three requests: playing a preloaded URL fetches nothing new.
        assertEquals(3, fetched.size());
    }

    @Test
    public void stopEndsPlayAtOnce() throws Exception {
        gifts.play(base + "/rose.mp4", 3, true, callback(3));
        await(() -> container.getChildCount() == 1);
        gifts.stop();
        assertEquals(0, container.getChildCount());
        // 2000 ms is well past the 500 ms movie, so a late completion answer would show up here;
        // exactly one "stopped" answer is expected.
        advance(2000);
        assertEquals(1, answers.size());
        assertEquals("stopped", answers.get(0)[1]);
    }

    @Test
    public void failedPlaysAnswerErrors() throws Exception {
        gifts.play(base + "/missing.mp4", 1, true, callback(1));
        await(() -> answers.size() == 1);
        // A 404 fetch answers -1 and adds no view.
        assertEquals(-1, answers.get(0)[0]);
        assertEquals(0, container.getChildCount());

        gifts.play("not a url", 1, true, callback(1));
        // Read with no await: a malformed URL is answered at once with 400.
        assertEquals(400, answers.get(1)[0]);

        gifts.detach();
        gifts.play(base + "/rose.mp4", 1, true, callback(1));
        assertEquals(-1, answers.get(2)[0]);
        // Only the 404 path was fetched, so the play after detach made no request.
        assertEquals(List.of("/missing.mp4"), fetched);
    }
}
