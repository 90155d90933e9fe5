package example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the SDK's web page in a WebView (Robolectric has no web engine): a loaded URL counts as
 * loaded at once, scripts native code runs are recorded (the page's LiveBridge.receive messages,
 * printed when asked) and answered, a location.hash assignment moves the URL's hash, and call()
 * makes the page's bridge calls through the container's JS interface.
 */
@Implements(WebView.class)
public class PageSide extends ShadowWebView {
    public static final List<JSONObject> MESSAGES = new CopyOnWriteArrayList<>();
    private static final String RECEIVE = "LiveBridge.receive(";
    private static final Pattern HASH = Pattern.compile("location\\.hash='([^']*)'");
    private static final AtomicInteger ids = new AtomicInteger();
    private static volatile Consumer<String> printer = line -> { };
    private String url;

    public static void printTo(Consumer<String> printer) {
        PageSide.printer = printer;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        this.url = url;
    }

    @Implementation
    @Override
    protected String getUrl() {
        return url;
    }

    @Implementation
    protected int getProgress() {
        return url != null ? 100 : 0;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher hash = HASH.matcher(script);
        if (hash.find() && url != null) {
            url = url.replaceFirst("#.*$", "") + hash.group(1);
        }
        int start = script.lastIndexOf(RECEIVE);
        if (start >= 0) {
            try {
                JSONObject message = new JSONObject(script.substring(start + RECEIVE.length(), script.length() - 1));
                MESSAGES.add(message);
                printer.accept(("response".equals(message.optString("type")) ? "page response " : "page event ")
                        + message);
            } catch (JSONException e) {
                throw new IllegalStateException("not a message: " + script, e);
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** The page's call of a bridge action through the JS interface; waits for its response. */
    public static JSONObject call(WebView webView, String action, JSONObject params) {
        String id = send(webView, action, params);
        JSONObject[] response = new JSONObject[1];
        DartSide.waitFor(() -> (response[0] = response(id)) != null, 20_000);
        return response[0];
    }

    /** The page's call of a bridge action through the JS interface; gives the call's id. */
    public static String send(WebView webView, String action, JSONObject params) {
        String id = "c" + ids.incrementAndGet();
        Object bridge = ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("LiveNative");
        try {
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge,
                    new JSONObject().put("id", id).put("action", action).put("params", params).toString());
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** The events the page got so far with this name, oldest first. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> events = new java.util.ArrayList<>();
        for (JSONObject message : MESSAGES) {
            if ("event".equals(message.optString("type")) && name.equals(message.optString("event"))) {
                events.add(message.optJSONObject("data"));
            }
        }
        return events;
    }

    /** The response to the call with this id; null until it came. */
    public static JSONObject response(String id) {
        for (JSONObject message : MESSAGES) {
            if ("response".equals(message.optString("type")) && id.equals(message.optString("id"))) {
                return message;
            }
        }
        return null;
    }
}
