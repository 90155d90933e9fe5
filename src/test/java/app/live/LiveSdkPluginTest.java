/*
 * Drives the live SDK plugin as Dart would, through its method channel, through platform-view
 * creation and through the page bridge, and checks the plugin's answers, the page state that
 * inspect reports and the events sent back to Dart. The activity, dart, server and page fields and
 * the call, bridge, inspect and initialize helpers come from LiveHost. Each test relies on
 * LiveHost to set them up first. Taken together, the tests show that the plugin keeps one
 * container at a time, embedded or full-screen. That container owns the web runtime until it is
 * disposed, closed or destroyed, and a different sign-in generation is refused while it is open.
 */
package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.example.qysqclient.R;
import com.zb.live.sdk.LiveContainerActivity;

import example.DartSide;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** LiveSdkPlugin on zb_live_sdk/business, as MainActivity registers it and Dart calls it. */
public class LiveSdkPluginTest extends LiveHost {

    /**
     * Idles the main looper first so that pending fragment transactions commit, then looks up the
     * outer fragment by its token tag (token 5 gives "zb_flutter_5") and the SDK's child fragment
     * tagged "business" inside it.
     */
    private Fragment sdkFragment(int token) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("zb_flutter_" + token)
                .getChildFragmentManager().findFragmentByTag("business");
    }

    @Test
    public void embeddedContainer() {
        // No initialize has been made yet, so prepareView is refused as not_initialized rather
        // than opening anything.
        assertEquals("error not_initialized: Native SDK operation failed: prepareView", call("prepareView", "token", 5));
        openEmbedded(5);
        Map<String, Object> state = inspect();
        assertEquals(true, state.get("attached"));
        assertEquals(true, state.get("documentReady"));
        assertEquals("/home", state.get("page"));
        // inspect reports numbers as Long, so token 5 has to be compared as 5L.
        assertEquals(5L, state.get("token"));
        // With token 5 already open, a second prepareView for token 6 is refused with
        // container_open.
        assertEquals("error container_open: Native SDK operation failed: prepareView", call("prepareView", "token", 6));

        // Deactivating hides the business fragment and the page sees active false; reactivating
        // shows the same fragment again.
        call("setViewActive", "token", 5, "active", false);
        assertTrue(sdkFragment(5).isHidden());
        assertEquals(false, inspect().get("active"));
        call("setViewActive", "token", 5, "active", true);
        assertFalse(sdkFragment(5).isHidden());

        // Another sign-in generation is refused while the container is open; the same one is kept.
        assertEquals("error container_open: Native SDK operation failed: initialize",
                call("initialize", "authGeneration", 2, "appId", "app1", "hostUid", "host7"));
        // Re-initializing with generation 1 passes while the container is open, unlike generation
        // 2 just above.
        initialize(1);

        // Disposing detaches the page and clears its token, which is why initialize(2) succeeds
        // afterwards.
        assertEquals("success null", call("disposeView", "token", 5));
        state = inspect();
        assertEquals(false, state.get("attached"));
        assertNull(state.get("token"));
        initialize(2);
    }

    @Test
    public void fullScreenContainer() {
        initialize(1);
        // A one-element array lets the anonymous Result record how open was answered; it stays
        // null until then.
        Object[] opened = new Object[1];
        // Open is sent with its own Result instead of through call, because its answer comes only
        // after the container activity is gone.
        activity.getFlutterEngine().getDartExecutor().callFromDart(CHANNEL, "open", map("token", 9),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        opened[0] = "success";
                    }

                    public void error(String code, String message, Object details) {
                        opened[0] = code;
                    }

                    public void notImplemented() {
                        opened[0] = "notImplemented";
                    }
                });
        // Idling lets the plugin start its activity; Robolectric only records the intent, so the
        // test builds the container activity from it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveContainerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LiveContainerActivity> full = Robolectric.buildActivity(LiveContainerActivity.class, started).setup();
        // Later page-based checks now go to the full-screen container's page.
        page = loaded(full.get());
        assertEquals(true, inspect().get("fullscreen"));

        assertEquals("success null", call("openRecharge", "token", 9));
        assertEquals("/recharge", inspect().get("page"));
        assertEquals("success false", call("handleBack", "token", 9));

        // Before any top-up the wallet answers zeros; then user 10001 gets {30, 5}, which comes
        // back as diamond 30 and diamondDebt 5.
        assertEquals(map("diamond", 0L, "diamondDebt", 0L), dart.call(CHANNEL, "getWalletBalance", null).value);
        wallets().put(10001, new long[] {30, 5});
        assertEquals(map("diamond", 30L, "diamondDebt", 5L), dart.call(CHANNEL, "getWalletBalance", null).value);

        // Closing finishes the container; the open is answered once the activity is gone.
        assertEquals("success null", call("close", "token", 9));
        assertTrue(full.get().isFinishing());
        // Finishing alone does not answer the open; the answer waits for destroy below.
        assertNull(opened[0]);
        full.pause().stop().destroy();
        // Polls for up to 5_000 ms until the open's Result has been called.
        DartSide.waitFor(() -> opened[0] != null, 5_000);
        assertEquals("success", opened[0]);
        assertNull(inspect().get("token"));
    }

    /** The live API stand-in's wallets by user id, which only a test tops up. */
    @SuppressWarnings("unchecked")
    private Map<Integer, long[]> wallets() {
        try {
            // Reads the server's private wallets map by reflection; any reflective failure becomes
            // an AssertionError, so the test fails instead of going on.
            java.lang.reflect.Field wallets = server.getClass().getDeclaredField("wallets");
            wallets.setAccessible(true);
            return (Map<Integer, long[]>) wallets.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rechargeOverTheEmbeddedContainerTakesTheRuntimeUntilItCloses() {
        initialize(1);
        ActivityController<LiveContainerActivity> recharge;
        // The live API holds the package list until recharge is open, so the embedded page's load
        // comes back after its container let the runtime go.
        synchronized (server) {
            assertEquals("success null", call("prepareView", "token", 5));
            // Creates the embedded platform view for token 5 after prepareView, as Flutter's
            // platform_views channel would.
            dart.call("flutter/platform_views", "create", map("id", 5, "viewType", "zb_live_sdk/container",
                    "params", map("token", 5)));
            assertEquals("success null", call("openRecharge", "token", 5));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Builds the recharge container from the intent that openRecharge started.
            recharge = Robolectric.buildActivity(LiveContainerActivity.class, started).setup();
        }
        page = loaded(recharge.get());
        // The recharge page owns the runtime, so its bridge call succeeds.
        assertTrue(bridge("auth_getSession").startsWith("0 success"));
        page = activity.findViewById(R.id.live_webview);
        // The embedded page is refused with 503 while recharge is still open.
        assertTrue(bridge("auth_getSession").startsWith("503 page not ready"));
        recharge.get().finish();
        recharge.pause().stop().destroy();
        // Once recharge is destroyed, the embedded page loads and its bridge call succeeds again.
        page = loaded(activity);
        assertTrue(bridge("auth_getSession").startsWith("0 success"));
    }

    @Test
    public void containerCallbacksReachDart() {
        openEmbedded(5);
        bridge("live_requestHostTabSwitch", "direction", "next");
        assertEquals("0 success {\"accepted\":true,\"presentation\":\"fullScreen\"}",
                bridge("live_prepareSecondary", "page", "profile"));
        bridge("live_pageRendered", "page", "profile", "roomVisible", true);
        bridge("live_pageRendered", "page", "home");
        bridge("app_close");
        // Drops the login-assertion traffic and strips each event's channel prefix so that only
        // the container callbacks are compared, in order.
        StringBuilder events = new StringBuilder();
        for (String event : dart.events) {
            if (!event.contains("LoginAssertion")) {
                events.append(event.substring("event zb_live_sdk/business ".length())).append('\n');
            }
        }
        // Entering a secondary page with roomVisible true gives enter events, level secondary and
        // mode room. Rendering home reverses them, and app_close ends the sequence; every event
        // carries token 5.
        assertEquals("onHostTabSwitchRequested {\"direction\":\"next\",\"token\":5}\n"
                + "willEnterSecondary {\"token\":5}\n"
                + "didEnterSecondary {\"token\":5}\n"
                + "onPageLevelChanged {\"level\":\"secondary\",\"token\":5}\n"
                + "onModeChanged {\"mode\":\"room\",\"token\":5}\n"
                + "willExitSecondary {\"token\":5}\n"
                + "didExitSecondary {\"token\":5}\n"
                + "onPageLevelChanged {\"level\":\"primary\",\"token\":5}\n"
                + "onModeChanged {\"mode\":\"feed\",\"token\":5}\n"
                + "onRequestClose {\"token\":5}\n", events.toString());
    }

    @Test
    public void loginAssertionFromDart() {
        // Dart refuses the first login assertion, so the bridge's HTTP call fails with 1002.
        dart.answer("getLoginAssertion", new DartSide.Reply("error", "denied"));
        openEmbedded(5);
        assertEquals("1002 login assertion refused (code 1001, HTTP 400) null",
                bridge("http_request", "method", "GET", "path", "/api/wallet/balance"));
        // The first event is the assertion request, tagged with a requestId and authGeneration 1,
        // and the next one cancels it.
        assertTrue(dart.events.get(0).contains("getLoginAssertion {\"requestId\":"));
        assertTrue(dart.events.get(0).contains("\"authGeneration\":1"));
        assertTrue(dart.events.get(1).contains("cancelLoginAssertion"));

        // Now Dart answers with an assertion the server signs for app1 and host7, valid for 600
        // seconds, so the next session lookup succeeds for user 10001.
        dart.answer("getLoginAssertion", (java.util.function.Function<Object, Object>) request -> map(
                "appId", "app1", "assertion", server.signAssertion("app1", "host7", 600), "expiresIn", 600));
        String session = bridge("auth_getSession");
        assertTrue(session, session.startsWith("0 success {\"appId\":\"app1\",\"hostUid\":\"host7\",\"userId\":\"10001\""));
    }
}
