/*
 * Chooses the live API base: the configured one first, then the built-in ones, then those the
 * API's route list adds. Requests resolve their URL against the current base; repeated failures on
 * it, or one transport or gateway error reported through failoverOnApiError, move to the next base,
 * told to the page as api_base_changed, and followed by a route refresh from the new base. The
 * resource base is the fixed one when given, else the routed one, else the built-in one.
 */
package app.domain;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DomainRouter {
    private static final String TAG = "DomainRouter";
    /** Consecutive failures on the current base that move to the next one. */
    public static final int FAILURES_BEFORE_SWITCH = 2;

    private final Function2<String, Map<String, Object>, Unit> emitEvent;
    private final Function0<Unit> awaitNetwork;
    private final Function0<Network> activeNetwork;
    private final CoroutineScope scope;
    private final String fixedResourceBaseUrl;
    private final String defaultResourceBaseUrl;
    private final boolean debuggable;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final List<String> bases = new ArrayList<>();
    private int current;
    private int failures;
    private String routedResourceBaseUrl;
    private Network lastNetwork;
    private volatile boolean shutdown;

    public DomainRouter(Context context, String apiBaseUrl,
            Function2<String, Map<String, Object>, Unit> emitEvent, Function0<Unit> awaitNetwork,
            Function0<Network> activeNetwork, CoroutineScope scope, DomainConfig defaults,
            String fixedResourceBaseUrl, boolean debuggable) {
        this.emitEvent = emitEvent;
        this.awaitNetwork = awaitNetwork;
        this.activeNetwork = activeNetwork;
        this.scope = scope;
        this.fixedResourceBaseUrl = trimBase(fixedResourceBaseUrl);
        this.defaultResourceBaseUrl = trimBase(defaults.resourceBaseUrl);
        this.debuggable = debuggable;
        addBase(apiBaseUrl);
        for (String base : defaults.apiBases) {
            addBase(base);
        }
    }

    public synchronized String getApiBaseUrl() {
        return bases.isEmpty() ? "" : bases.get(current);
    }

    public String resolveApiUrl(String path) {
        String base = getApiBaseUrl();
        if (base.isEmpty()) {
            throw new IllegalStateException("live API base is not configured");
        }
        dropConnectionsOnNetworkChange();
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    public synchronized String resourceBaseUrl() {
        if (fixedResourceBaseUrl != null) return fixedResourceBaseUrl;
        if (routedResourceBaseUrl != null) return routedResourceBaseUrl;
        if (defaultResourceBaseUrl != null) return defaultResourceBaseUrl;
        return getApiBaseUrl();
    }

    /**
     * Asks the current base for the route list: its API bases come first, the known ones stay as
     * fallbacks, and the current base is kept. Blocks; returns whether the routes were read.
     */
    public boolean refreshRoutes() {
        if (shutdown) return false;
        awaitNetwork.invoke();
        String url;
        try {
            url = resolveApiUrl("/api/routes");
        } catch (IllegalStateException e) {
            return false;
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                reportApiFailure(url, "HTTP " + response.code());
                return false;
            }
            JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            JSONArray routed = data.optJSONArray("apiBases");
            synchronized (this) {
                String inUse = getApiBaseUrl();
                List<String> known = new ArrayList<>(bases);
                bases.clear();
                for (int i = 0; routed != null && i < routed.length(); i++) {
                    addBase(routed.optString(i));
                }
                for (String base : known) {
                    addBase(base);
                }
                current = Math.max(bases.indexOf(inUse), 0);
                routedResourceBaseUrl = trimBase(data.optString("resourceBase", null));
            }
            reportApiSuccess(url);
            return true;
        } catch (IOException | JSONException e) {
            reportApiFailure(url, String.valueOf(e.getMessage()));
            return false;
        }
    }

    public synchronized void reportApiSuccess(String url) {
        if (isOnCurrentBase(url)) failures = 0;
    }

    public void reportApiFailure(String url, String reason) {
        if (debuggable) Log.w(TAG, "API failure " + url + ": " + reason);
        boolean switched;
        synchronized (this) {
            switched = isOnCurrentBase(url) && ++failures >= FAILURES_BEFORE_SWITCH && switchBase();
        }
        if (switched) afterSwitch();
    }

    /**
     * For a transport error (status 0 or below) or a gateway error (502, 503, 504) on the current
     * base, moves to the next base. True when the caller should retry: the base in use is no longer
     * the one that failed.
     */
    public boolean failoverOnApiError(String url, int status) {
        if (status > 0 && status != 502 && status != 503 && status != 504) return false;
        boolean switched;
        synchronized (this) {
            if (!isOnCurrentBase(url)) return !bases.isEmpty();
            switched = switchBase();
        }
        if (switched) afterSwitch();
        return switched;
    }

    public void clearConnections() {
        client.connectionPool().evictAll();
    }

    public void shutdown() {
        shutdown = true;
        clearConnections();
    }

    private boolean switchBase() {
        if (bases.size() < 2) return false;
        current = (current + 1) % bases.size();
        failures = 0;
        return true;
    }

    private void afterSwitch() {
        String base = getApiBaseUrl();
        Log.i(TAG, "API base switched to " + base);
        clearConnections();
        Map<String, Object> event = new HashMap<>();
        event.put("apiBase", base);
        emitEvent.invoke("api_base_changed", event);
        if (!shutdown) {
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
                refreshRoutes();
                return Unit.INSTANCE;
            });
        }
    }

    private void dropConnectionsOnNetworkChange() {
        Network network = activeNetwork.invoke();
        synchronized (this) {
            if (network == null || network.equals(lastNetwork)) return;
            boolean changed = lastNetwork != null;
            lastNetwork = network;
            if (!changed) return;
        }
        clearConnections();
    }

    private boolean isOnCurrentBase(String url) {
        String base = getApiBaseUrl();
        return !base.isEmpty() && url != null && (url.equals(base) || url.startsWith(base + "/"));
    }

    private void addBase(String base) {
        String trimmed = trimBase(base);
        if (trimmed != null && !bases.contains(trimmed)) bases.add(trimmed);
    }

    private static String trimBase(String base) {
        if (base == null) return null;
        String trimmed = base.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed.isEmpty() ? null : trimmed;
    }
}
