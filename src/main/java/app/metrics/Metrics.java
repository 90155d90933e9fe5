/*
 * SDK metrics: each tracked event is queued with the identified user and this install's device id
 * (a random id kept in the app's preferences) and sent in batches to the live API's metrics
 * endpoint (the configured API base, else the first built-in one) FLUSH_DELAY_MS after the first
 * unsent event. A batch that fails is dropped.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.bridge.DomainConfigProvider;

import com.zb.live.sdk.LiveConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Metrics {
    private static final String TAG = "Metrics";
    /**
     * The first event after a flush starts the window, and later events join its batch. For
     * example, events at 0, 500 and 1900 ms are sent together at 2000 ms, while an event at 2100
     * ms opens a new window.
     */
    public static final long FLUSH_DELAY_MS = 2000L;

    private final String deviceId;
    private final String endpoint;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * A single thread means flushes run one at a time, never concurrently.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-metrics");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by its own monitor, together with flushScheduled.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    private boolean flushScheduled;
    /**
     * Empty until identify; appId starts from the config and identify replaces it.
     */
    private volatile String userId = "";
    private volatile String appId;

    public Metrics(Context context, LiveConfig config) {
        SharedPreferences prefs = context.getSharedPreferences("zb_live_metrics", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes asynchronously, and the id then holds across launches while the app's
            // data is kept.
            prefs.edit().putString("deviceId", id).apply();
        }
        deviceId = id;
        appId = config.appId;
        String base = config.apiBaseUrl;
        if (base == null || base.trim().isEmpty()) {
            List<String> bases = DomainConfigProvider.defaults(config.debuggable).apiBases;
            base = bases.isEmpty() ? null : bases.get(0);
        }
        // The regex strips every trailing slash before the path is appended; with no base
        // anywhere, endpoint stays null and track drops every event.
        endpoint = base == null ? null : base.trim().replaceAll("/+$", "") + "/api/metrics/batch";
    }

    public String deviceId() {
        return deviceId;
    }

    public void identify(String userId, String appId) {
        this.userId = userId;
        this.appId = appId;
    }

    public void track(String name, Map<String, ?> props) {
        if (endpoint == null) return;
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("props", new JSONObject(props));
            event.put("userId", userId);
            event.put("appId", appId);
            // The timestamp records when the event was tracked, not when its batch is sent.
            event.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        synchronized (queue) {
            queue.add(event);
            // At most one flush is pending; the schedule call itself happens outside the lock.
            if (flushScheduled) return;
            flushScheduled = true;
        }
        sender.schedule(this::flush, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flush() {
        List<JSONObject> batch;
        synchronized (queue) {
            // The flag is reset under the lock before the batch is taken, so an event tracked
            // during the send schedules a new flush instead of waiting unsent.
            flushScheduled = false;
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        if (batch.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("deviceId", deviceId).put("events", new JSONArray(batch));
            Request request = new Request.Builder().url(endpoint)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // Any non-2xx status counts as a failure; the batch has already left the queue, so
                // it is not retried.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "metrics batch dropped: " + e.getMessage());
        }
    }
}
