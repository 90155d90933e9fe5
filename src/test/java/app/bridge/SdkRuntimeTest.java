/*
 * Tests the SdkRuntime singleton installed with a LiveConfig whose login assertions come over a
 * method channel answered by DartSide, against a local LiveApiServer. The tests cover connecting
 * IM and joining a room from an intent ticket, a lost network dropping a chat stream and holding
 * route refreshes, a second install stopping the first generation's retries, and the bounds of the
 * retry backoff. setUp starts the server, sets Dart's getLoginAssertion answer and marks the
 * default network as having validated internet. tearDown resets the runtime so the singleton
 * carries nothing into the next test.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.live.LoginAssertionClient;
import app.network.NetworkGate;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveTheme;

import example.DartSide;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import liveapi.LiveApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** SdkRuntime.install with the config LiveSdkPlugin builds: sign-in through Dart, IM, rooms, network. */
@RunWith(RobolectricTestRunner.class)
public class SdkRuntimeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final SdkRuntime runtime = SdkRuntime.INSTANCE;
    /**
     * Copies of each im_state event's data. A copy-on-write list lets the test thread scan it
     * while events are added from other threads.
     */
    private final List<Map<String, Object>> imStates = new CopyOnWriteArrayList<>();
    private LiveApiServer server;
    private DartExecutor executor;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        server = LiveApiServer.start();
        // Set to the local server's URL; the config built in install passes an empty API base.
        System.setProperty("live.apiBase", server.baseUrl());
        executor = new DartExecutor();
        dart = new DartSide(executor);
        signIn(true);
        // The default network has validated internet, as on a device.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        runtime.resetRuntime();
        server.stop();
    }

    private void signIn(boolean allowed) {
        // When allowed, Dart returns an assertion signed for "host7" with a 600 s lifetime;
        // otherwise it replies with the error "denied". The backoff-generation test calls it again
        // with false.
        dart.answer("getLoginAssertion", allowed
                ? (java.util.function.Function<Object, Object>) request -> {
                    Map<String, Object> assertion = new HashMap<>();
                    assertion.put("appId", "app1");
                    assertion.put("assertion", server.signAssertion("app1", "host7", 600));
                    assertion.put("expiresIn", 600);
                    return assertion;
                }
                : new DartSide.Reply("error", "denied"));
    }

    /**
     * The generation is tagged on the login client and counted by asked(). The emitter is set
     * after install and keeps only im_state events.
     */
    private void install(long authGeneration) {
        MethodChannel channel = new MethodChannel(executor, "zb_live_sdk/business");
        runtime.install(context, new LiveConfig("app1", "host7", "", true, null,
                new LoginAssertionClient(channel, authGeneration), ""), LiveTheme.LIGHT);
        runtime.setBridgeEmitter((event, data) -> {
            if (event.equals("im_state")) {
                imStates.add(new HashMap<>(data));
            }
            return Unit.INSTANCE;
        });
    }

    /** Runs work off the main thread (as the runtime's callers do) while the main looper turns. */
    private static <T> T offMain(java.util.concurrent.Callable<T> work) {
        // The worker's value or wrapped exception lands here. If the work returns null, the wait
        // runs the full 20 s and null is returned.
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                result.set(new IllegalStateException(e));
            }
        }).start();
        DartSide.waitFor(() -> result.get() != null, 20_000);
        if (result.get() instanceof RuntimeException) {
            throw (RuntimeException) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    private boolean imState(String key, Object value) {
        // Polls up to 15 s for any recorded state whose key holds the value.
        return DartSide.waitFor(() -> imStates.stream().anyMatch(state -> value.equals(state.get(key))), 15_000);
    }

    @Test
    public void connectsImAndJoinsTheRoomOfAnIntent() {
        install(1);
        assertTrue(imState("accountState", "connected"));
        assertEquals("10001", imStates.get(imStates.size() - 1).get("userId"));
        // A wait that never succeeds just lets 500 ms of pending work settle before the served
        // count is taken.
        DartSide.waitFor(() -> false, 500);
        int accountsServed = server.imAccountsServed();

        SdkRuntime.ImRoomIntentTicket ticket = runtime.openRoomIntent("room1");
        // requestImRoom is a suspend call, so it runs under runBlocking off the main thread. The
        // ticket stays valid while the runtime still treats it as current.
        Boolean joined = offMain(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                runtime.requestImRoom(ticket, "", "", "", 0, "room1", () -> runtime.isCurrentTicket(ticket), continuation)));
        assertTrue(joined);
        assertTrue(imState("joinedRoomId", "room1"));
        // The room's own credential fetch is the only one: a connected account starts no recovery.
        DartSide.waitFor(() -> false, 1_000);
        // Exactly one more IM account served: the room's own fetch.
        assertEquals(accountsServed + 1, server.imAccountsServed());
    }

    @Test
    public void aNetworkChangeHoldsRequestsAndDropsConnections() {
        install(1);
        assertTrue(imState("accountState", "connected"));
        Network network = manager.getActiveNetwork();
        // Registering reports the current network at once, its capabilities right after.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, manager.getNetworkCapabilities(network));
        }
        long validated = System.currentTimeMillis();
        // Right after validation, a route refresh must finish well inside the settle time, so it
        // is not held.
        assertTrue(offMain(() -> runtime.getDomainRouter().refreshRoutes()));
        assertTrue(System.currentTimeMillis() - validated < NetworkGate.SETTLE_MS - 500);
        runtime.getAuth().setActiveStream("s1");
        AtomicReference<String> stream = new AtomicReference<>();
        // Blocks in subscribeChat on its own thread: it records "ended" if the call returns and
        // "dropped" if it throws IOException.
        new Thread(() -> {
            try {
                runtime.getAuth().subscribeChat("s1", "0", null, event -> { });
                stream.set("ended");
            } catch (java.io.IOException e) {
                stream.set("dropped");
            }
        }).start();
        DartSide.waitFor(() -> false, 500);

        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // Losing the network must drop the open stream within 5 s and hold the next route
            // refresh for at least SETTLE_MS - 100.
            callback.onLost(network);
        }
        assertTrue(DartSide.waitFor(() -> stream.get() != null, 5_000));
        assertEquals("dropped", stream.get());
        long start = System.currentTimeMillis();
        assertTrue(offMain(() -> runtime.getDomainRouter().refreshRoutes()));
        assertTrue(System.currentTimeMillis() - start >= NetworkGate.SETTLE_MS - 100);
    }

    @Test
    public void aSecondInstallCancelsTheFirstGenerationsJobs() {
        // Dart refuses, so generation 1 keeps asking; the test waits until it has asked twice.
        signIn(false);
        install(1);
        // Refused, the first generation's account connect keeps retrying with backoff.
        assertTrue(DartSide.waitFor(() -> asked(1) >= 2, 10_000));
        // After the second install, generation 1's count is taken once. Generation 2 must then
        // retry twice, and 3 s later generation 1's count must not have grown.
        install(2);
        DartSide.waitFor(() -> false, 100);
        int before = asked(1);
        assertTrue(DartSide.waitFor(() -> asked(2) >= 2, 10_000));
        DartSide.waitFor(() -> false, 3_000);
        assertEquals(before, asked(1));
    }

    private int asked(long authGeneration) {
        int count = 0;
        for (String event : new ArrayList<>(dart.events)) {
            // The trailing comma keeps generation 1 from matching "authGeneration":12,. The events
            // are copied before scanning while other threads may add to them.
            if (event.contains(" getLoginAssertion ") && event.contains("\"authGeneration\":" + authGeneration + ",")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void retryBackoffStaysWithinItsBounds() throws Exception {
        // retryDelay(int) is private, so it is reached by reflection.
        Method retryDelay = SdkRuntime.class.getDeclaredMethod("retryDelay", int.class);
        retryDelay.setAccessible(true);
        // Centres double from 1000 ms and cap at 8000 ms from attempt 3 on. Each delay, sampled
        // 200 times, must lie within ±20 %, e.g. attempt 1 gives 1600 to 2400.
        long[] capped = {1000, 2000, 4000, 8000, 8000, 8000};
        for (int attempt = 0; attempt < capped.length; attempt++) {
            for (int i = 0; i < 200; i++) {
                long delay = (Long) retryDelay.invoke(runtime, attempt);
                assertTrue(attempt + ": " + delay, delay >= capped[attempt] * 4 / 5 && delay <= capped[attempt] * 6 / 5);
            }
        }
    }
}
