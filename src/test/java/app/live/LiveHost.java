/*
 * Base for the live tests. Before each test it starts the live API server on loopback, points the
 * app's API and resource bases at it through system properties, clears PageSide's recorded
 * messages and builds MainActivity through Robolectric. It then wraps the activity's Dart executor
 * in DartSide and answers getLoginAssertion with an assertion the server signs. Subclasses call
 * openEmbedded to initialize through the Dart channel and show container views, then use bridge to
 * act as the page. After each test the activity goes through pause, stop and destroy, and the
 * server stops.
 */
package app.live;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.example.qysqclient.MainActivity;
import com.example.qysqclient.R;

import example.DartSide;
import example.PageSide;

import java.util.HashMap;
import java.util.Map;

import liveapi.LiveApiServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MainActivity with the live API on loopback, the Dart side signing in, and the page in play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageSide.class)
public abstract class LiveHost {
    /**
     * The method channel name used by call() and inspect().
     */
    static final String CHANNEL = "zb_live_sdk/business";
    LiveApiServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DartSide dart;
    /** The WebView of the container the page calls through. */
    WebView page;

    @Before
    public void startHost() throws Exception {
        server = LiveApiServer.start();
        // Set before the activity is built, so the app starts out pointing at the loopback server.
        System.setProperty("live.apiBase", server.baseUrl());
        System.setProperty("live.resourceBase", server.baseUrl() + "/res");
        // The recorded messages are static, so earlier tests' messages are cleared here.
        PageSide.MESSAGES.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
        // 600 is passed both as the signing lifetime and as expiresIn.
        dart.answer("getLoginAssertion", (java.util.function.Function<Object, Object>) request -> map(
                "appId", "app1", "assertion", server.signAssertion("app1", "host7", 600), "expiresIn", 600));
    }

    @After
    public void stopHost() {
        controller.pause().stop().destroy();
        server.stop();
    }

    String call(String method, Object... args) {
        // Tests compare the result's string form, such as "success null".
        return dart.call(CHANNEL, method, map(args)).toString();
    }

    void initialize(int generation) {
        assertEquals("success null", call("initialize", "authGeneration", generation, "appId", "app1",
                "hostUid", "host7", "debuggable", true));
    }

    /** An embedded container for token, shown as Dart shows it, with its page loaded. */
    WebView openEmbedded(int token, Object... params) {
        initialize(1);
        // The view is prepared for the token before the platform-view create.
        assertEquals("success null", call("prepareView", "token", token));
        Map<String, Object> viewParams = map(params);
        // Put after the params are copied, so the token overrides any "token" passed in params.
        viewParams.put("token", token);
        // Creates the platform view as the engine would, with the token as the view id.
        dart.call("flutter/platform_views", "create", map("id", token, "viewType", "zb_live_sdk/container",
                "params", viewParams));
        return page = loaded(activity);
    }

    /** The page's WebView in activity once its page is loaded. */
    static WebView loaded(android.app.Activity activity) {
        DartSide.waitFor(() -> {
            WebView view = activity.findViewById(R.id.live_webview);
            // Ready once the WebView exists and has a URL, waiting up to twenty seconds.
            return view != null && view.getUrl() != null;
        }, 20_000);
        return activity.findViewById(R.id.live_webview);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> inspect() {
        return (Map<String, Object>) dart.call(CHANNEL, "inspectContainer", null).value;
    }

    /** The page's call of action through the container's JS interface: "code message data". */
    String bridge(String action, Object... params) {
        JSONObject response = PageSide.call(page, action, json(params));
        // A missing data field concatenates as "null", which is why many expected strings end in "
        // null".
        return response.optInt("code") + " " + response.optString("message") + " " + response.opt("data");
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; keys must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
