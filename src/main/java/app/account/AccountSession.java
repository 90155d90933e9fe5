/*
 * The signed-in live account. ensureAccessToken asks the config's LoginAssertionSource for an
 * assertion and exchanges it at the live API for an access token, kept in memory until shortly
 * before it expires; a failure leaves its reason for lastFailureReason. Every other call carries
 * that token: the page's own requests, code login, the IM account, package authorization, the
 * lifecycle sync and the chat stream. A 401 drops the token and signs in once more; a transport or
 * gateway error is reported to the domain router and retried once on the base it fails over to;
 * a 421 refreshes the routes first. A sign-in as another user stores that user's IM credentials
 * and tells the runtime they changed.
 */
package app.account;

import android.util.Log;

import app.network.LifecycleTicket;
import app.packages.AuthRequest;

import auth.AssertionException;
import auth.LoginAssertion;
import auth.LoginAssertionSource;

import com.zb.live.sdk.LiveConfig;

import http.CancellableRequest;
import http.HttpException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountSession {
    private static final String TAG = "AccountSession";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** An access token is renewed this long before it expires. */
    public static final long RENEW_MARGIN_MS = 60_000L;

    /** Receives each event of a chat stream. */
    public interface ChatListener {
        void onEvent(JSONObject event);
    }

    /** The IM account of the signed-in user; exists is false when the user has none. */
    public static final class ImAccount {
        public final boolean exists;
        public final String appKey;
        public final String userId;
        public final String token;
        public final int expireAt;

        public ImAccount(boolean exists, String appKey, String userId, String token, int expireAt) {
            this.exists = exists;
            this.appKey = appKey;
            this.userId = userId;
            this.token = token;
            this.expireAt = expireAt;
        }
    }

    private final LiveConfig config;
    private final TokenStore store;
    private final Function1<String, String> resolveApiUrl;
    private final Function1<String, Unit> reportApiSuccess;
    private final Function0<Unit> refreshRoutes;
    private final Function2<String, String, Unit> reportApiFailure;
    private final Function0<Unit> onAccountReady;
    private final Function0<Unit> onCredentialsChanged;
    private final Function2<String, Integer, Boolean> failoverOnApiError;
    private final Function0<String> resourceBaseUrl;
    private final Function0<Unit> clearConnections;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private final OkHttpClient streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build();

    private final Object signInLock = new Object();
    private volatile String accessToken;
    private volatile long accessExpiresAt;
    private volatile String accountSessionId = "";
    private volatile String userId = "";
    private volatile String lastFailureReason;

    private final Object chatLock = new Object();
    private long chatGeneration;
    private String activeStream;
    private Call chatCall;
    private String chatCallStream;

    public AccountSession(LiveConfig config, TokenStore store, Function1<String, String> resolveApiUrl,
            Function1<String, Unit> reportApiSuccess, Function0<Unit> refreshRoutes,
            Function2<String, String, Unit> reportApiFailure, Function0<Unit> onAccountReady,
            Function0<Unit> onCredentialsChanged, Function2<String, Integer, Boolean> failoverOnApiError,
            Function0<String> resourceBaseUrl, Function0<Unit> clearConnections) {
        this.config = config;
        this.store = store;
        this.resolveApiUrl = resolveApiUrl;
        this.reportApiSuccess = reportApiSuccess;
        this.refreshRoutes = refreshRoutes;
        this.reportApiFailure = reportApiFailure;
        this.onAccountReady = onAccountReady;
        this.onCredentialsChanged = onCredentialsChanged;
        this.failoverOnApiError = failoverOnApiError;
        this.resourceBaseUrl = resourceBaseUrl;
        this.clearConnections = clearConnections;
    }

    /**
     * The access token, signing in first when there is none or it is about to expire; null when
     * sign-in failed, with the reason in lastFailureReason. Blocks, so never on the main thread.
     */
    public String ensureAccessToken() {
        boolean userChanged;
        String token;
        synchronized (signInLock) {
            token = accessToken;
            if (token != null && System.currentTimeMillis() < accessExpiresAt - RENEW_MARGIN_MS) {
                return token;
            }
            LoginAssertionSource source = config.loginAssertionSource;
            if (source == null) {
                lastFailureReason = "no login assertion source";
                return null;
            }
            LoginAssertion assertion;
            try {
                assertion = source.requestAssertion(config.loginOrigin);
            } catch (AssertionException e) {
                lastFailureReason = describe(e);
                Log.w(TAG, "sign-in: " + lastFailureReason);
                return null;
            }
            try {
                JSONObject data = api("POST", "/api/auth/exchange", json(
                        "appId", assertion.getAppId(),
                        "hostUid", config.hostUid,
                        "assertion", assertion.getAssertion(),
                        "origin", config.loginOrigin), null, null);
                userChanged = adoptSession(data);
                token = accessToken;
            } catch (IOException e) {
                lastFailureReason = "sign-in failed: " + e.getMessage();
                Log.w(TAG, lastFailureReason);
                return null;
            }
        }
        afterSignIn(userChanged);
        return token;
    }

    public String lastFailureReason() {
        return lastFailureReason;
    }

    /** What the page may know of the session; blank fields before sign-in. */
    public JSONObject sessionJson() {
        String apiBase;
        try {
            apiBase = resolveApiUrl.invoke("");
        } catch (IllegalStateException e) {
            apiBase = "";
        }
        String token = accessToken;
        return json("appId", config.appId,
                "hostUid", config.hostUid,
                "userId", userId,
                "accountSessionId", accountSessionId,
                "accessToken", token != null ? token : "",
                "imUserId", store.getUserId(),
                "apiBase", apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase,
                "resourceBase", resourceBaseUrl.invoke());
    }

    /**
     * The page's own request: the API's JSON body with its HTTP status under _httpStatus, whatever
     * that status; HttpException when there is no access token or the answer is not JSON.
     */
    public JSONObject request(String method, String path, JSONObject query, JSONObject body,
            AuthRequest host, CancellableRequest cancellable) throws IOException {
        for (int attempt = 0; ; attempt++) {
            String token = requireToken();
            JSONObject response = send(method, path, query, body, token, host, cancellable);
            if (response.optInt("_httpStatus") == 401 && attempt == 0) {
                dropToken(token);
                continue;
            }
            return response;
        }
    }

    /** Signs in with a phone code; the session becomes the account the code belongs to. */
    public JSONObject codeLogin(JSONObject body, AuthRequest host) throws IOException {
        JSONObject data = authed("POST", "/api/auth/code-login", body, host);
        boolean userChanged;
        synchronized (signInLock) {
            userChanged = adoptSession(data);
        }
        afterSignIn(userChanged);
        return data;
    }

    /** Null when the account could not be determined (no sign-in, or the request failed). */
    public ImAccount fetchImAccount() {
        try {
            JSONObject data = authed("GET", "/api/im/account", null, null);
            return new ImAccount(data.optBoolean("exists"), data.optString("appKey"),
                    data.optString("userId"), data.optString("token"), data.optInt("expireAt"));
        } catch (IOException e) {
            Log.w(TAG, "IM account unavailable: " + e.getMessage());
            return null;
        }
    }

    /** Whether the API lets the page's package use the account. */
    public boolean authorize(AuthRequest request) {
        try {
            JSONObject data = authed("POST", "/api/packages/authorize", json(
                    "origin", request.getOrigin(),
                    "package", request.getPackageName(),
                    "version", request.getPackageVersion()), request);
            return data.optBoolean("authorized");
        } catch (IOException e) {
            Log.w(TAG, "package authorization failed: " + e.getMessage());
            return false;
        }
    }

    /** Keeps a signed-in session alive; without one there is nothing to sync and it gives false. */
    public boolean syncLifecycle(LifecycleTicket ticket, long generation) {
        String token = accessToken;
        if (token == null) {
            return false;
        }
        try {
            JSONObject data = api("POST", "/api/lifecycle/sync",
                    json("generation", generation, "sequence", ticket.sequence), token, null);
            return data.optBoolean("accepted");
        } catch (IOException e) {
            return false;
        }
    }

    /** Drops pooled connections and the chat stream, which were tied to the old network. */
    public void onNetworkChanged() {
        client.connectionPool().evictAll();
        synchronized (chatLock) {
            cancelChatCall();
        }
    }

    /** A new page is bound: its predecessor's chat stream ends and reports nothing to it. */
    public void resetBridgeState() {
        synchronized (chatLock) {
            chatGeneration++;
            activeStream = null;
            cancelChatCall();
        }
    }

    public long chatGeneration() {
        synchronized (chatLock) {
            return chatGeneration;
        }
    }

    /** Only the active stream delivers events; a stream of another id is ended. */
    public void setActiveStream(String streamId) {
        synchronized (chatLock) {
            activeStream = streamId;
            if (chatCall != null && !streamId.equals(chatCallStream)) {
                cancelChatCall();
            }
        }
    }

    /**
     * Reads the chat stream (server-sent events, one JSON object a data line) after the given
     * message and hands each event to the listener while the stream is the active one. Blocks
     * until the stream ends, is stopped or replaced, or fails.
     */
    public void subscribeChat(String streamId, String afterMessage, AuthRequest host, ChatListener listener)
            throws IOException {
        String token = requireToken();
        HttpUrl url = HttpUrl.get(resolveApiUrl.invoke("/api/chat/stream")).newBuilder()
                .addQueryParameter("streamId", streamId)
                .addQueryParameter("after", afterMessage)
                .build();
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "text/event-stream");
        Call call = streamClient.newCall(headers(builder, token, host).build());
        synchronized (chatLock) {
            if (!streamId.equals(activeStream)) {
                return;
            }
            cancelChatCall();
            chatCall = call;
            chatCallStream = streamId;
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), "chat stream refused");
            }
            BufferedSource source = response.body().source();
            String line;
            while ((line = source.readUtf8Line()) != null) {
                if (!line.startsWith("data:")) {
                    continue;
                }
                synchronized (chatLock) {
                    if (!streamId.equals(activeStream)) {
                        return;
                    }
                }
                try {
                    listener.onEvent(new JSONObject(line.substring(5).trim()));
                } catch (JSONException e) {
                    Log.w(TAG, "chat event skipped: " + e.getMessage());
                }
            }
        } finally {
            synchronized (chatLock) {
                if (chatCall == call) {
                    chatCall = null;
                    chatCallStream = null;
                }
            }
        }
    }

    /** Stops the named stream, or the active one for a blank id; its end is not reported. */
    public void stopChatStream(String streamId) {
        synchronized (chatLock) {
            if (activeStream != null && (streamId == null || streamId.isEmpty() || streamId.equals(activeStream))) {
                activeStream = null;
                chatGeneration++;
                cancelChatCall();
            }
        }
    }

    private void cancelChatCall() {
        if (chatCall != null) {
            chatCall.cancel();
            chatCall = null;
            chatCallStream = null;
        }
    }

    /**
     * The account is ready after every sign-in; when it is another user than before, that user's IM
     * credentials replace the stored ones and the runtime is told, or, when they cannot be had yet,
     * the IM recovery fetches them later.
     */
    private void afterSignIn(boolean userChanged) {
        onAccountReady.invoke();
        if (!userChanged) {
            return;
        }
        ImAccount account = fetchImAccount();
        if (account != null && account.exists
                && store.save(account.appKey, account.userId, account.token, account.expireAt)) {
            onCredentialsChanged.invoke();
        } else {
            Log.w(TAG, "IM credentials of the new user not available yet");
        }
    }

    /** Takes the session a sign-in answered; true when it belongs to another user than before. */
    private boolean adoptSession(JSONObject data) throws HttpException {
        String token = data.optString("accessToken");
        if (token.isEmpty()) {
            throw new HttpException(502, "sign-in answer without access token");
        }
        String previousUser = userId;
        accessToken = token;
        accessExpiresAt = System.currentTimeMillis() + data.optLong("expiresIn", 3600L) * 1000L;
        accountSessionId = data.optString("accountSessionId");
        userId = data.optString("userId");
        store.setAgoraAppId(data.optString("agoraAppId"));
        lastFailureReason = null;
        return !previousUser.isEmpty() && !previousUser.equals(userId);
    }

    private String requireToken() throws HttpException {
        String token = ensureAccessToken();
        if (token == null) {
            String reason = lastFailureReason;
            throw new HttpException(401, reason != null ? reason : "not signed in");
        }
        return token;
    }

    private void dropToken(String token) {
        synchronized (signInLock) {
            if (token.equals(accessToken)) {
                accessToken = null;
            }
        }
    }

    /** An API call with the access token, signing in once more after a 401. */
    private JSONObject authed(String method, String path, JSONObject body, AuthRequest host) throws IOException {
        for (int attempt = 0; ; attempt++) {
            String token = requireToken();
            try {
                return api(method, path, body, token, host);
            } catch (HttpException e) {
                if (e.getCode() != 401 || attempt > 0) {
                    throw e;
                }
                dropToken(token);
            }
        }
    }

    /**
     * The data of an API answer ({code, message, data}); a refusal throws HttpException with the
     * HTTP status, or with the API's code when the status was a success.
     */
    private JSONObject api(String method, String path, JSONObject body, String token, AuthRequest host)
            throws IOException {
        JSONObject response = send(method, path, null, body, token, host, null);
        int status = response.optInt("_httpStatus");
        int code = response.optInt("code", 0);
        if (status >= 400 || code != 0) {
            throw new HttpException(status >= 400 ? status : code, response.optString("message", "HTTP " + status));
        }
        JSONObject data = response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    private JSONObject send(String method, String path, JSONObject query, JSONObject body, String token,
            AuthRequest host, CancellableRequest cancellable) throws IOException {
        for (int attempt = 0; ; attempt++) {
            String url;
            try {
                url = resolveApiUrl.invoke(path);
            } catch (IllegalStateException e) {
                throw new HttpException(503, String.valueOf(e.getMessage()));
            }
            Call call = client.newCall(buildRequest(url, method, query, body, token, host));
            if (cancellable != null) {
                cancellable.bind(call);
            }
            try (Response response = call.execute()) {
                int status = response.code();
                if (status == 502 || status == 503 || status == 504) {
                    reportApiFailure.invoke(url, "HTTP " + status);
                    if (attempt == 0 && failoverOnApiError.invoke(url, status)) {
                        continue;
                    }
                } else if (status == 421 && attempt == 0) {
                    refreshRoutes.invoke();
                    continue;
                } else {
                    reportApiSuccess.invoke(url);
                }
                String text = response.body().string();
                try {
                    JSONObject json = new JSONObject(text);
                    json.put("_httpStatus", status);
                    return json;
                } catch (JSONException e) {
                    throw new HttpException(status, "invalid API answer (HTTP " + status + ")");
                }
            } catch (HttpException e) {
                throw e;
            } catch (IOException e) {
                if (call.isCanceled()) {
                    throw e;
                }
                reportApiFailure.invoke(url, String.valueOf(e.getMessage()));
                if (attempt == 0 && failoverOnApiError.invoke(url, 0)) {
                    continue;
                }
                client.connectionPool().evictAll();
                clearConnections.invoke();
                throw e;
            }
        }
    }

    private Request buildRequest(String url, String method, JSONObject query, JSONObject body, String token,
            AuthRequest host) throws HttpException {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new HttpException(400, "invalid path");
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        if (query != null) {
            for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
                String key = keys.next();
                urlBuilder.addQueryParameter(key, String.valueOf(query.opt(key)));
            }
        }
        String verb = method.toUpperCase(Locale.ROOT);
        boolean hasBody = !verb.equals("GET") && !verb.equals("HEAD");
        Request.Builder builder = new Request.Builder().url(urlBuilder.build())
                .header("Accept", "application/json")
                .method(verb, hasBody ? RequestBody.create(body != null ? body.toString() : "{}", JSON) : null);
        return headers(builder, token, host).build();
    }

    private static Request.Builder headers(Request.Builder builder, String token, AuthRequest host) {
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (host != null) {
            builder.header("X-Live-Origin", String.valueOf(host.getOrigin()));
            builder.header("X-Live-Package", host.getPackageName() + "@" + host.getPackageVersion());
        }
        return builder;
    }

    private static String describe(AssertionException e) {
        String what = e.getCode() == 499 ? "login cancelled"
                : e.getCode() == 1005 ? "login assertion timed out"
                : "login assertion refused";
        return what + " (code " + e.getCode() + ", HTTP " + e.getHttpStatus() + ")";
    }

    /** A JSON object of key-value pairs. */
    public static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
