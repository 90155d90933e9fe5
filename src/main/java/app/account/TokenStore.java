/*
 * The IM credentials (app key, user id, token and its expiry) and the Agora app id of the signed-in
 * account, kept in the app's private preferences under the host app id and host user bound last,
 * so two host users never see each other's credentials. An expired token reads as blank.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenStore {
    private static final String PREFS = "zb_live_tokens";

    private final SharedPreferences prefs;
    private volatile String scope;

    public TokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void bind(String appId, String hostUid) {
        scope = appId + "/" + hostUid + "/";
    }

    /** False when unbound, when a value is blank, or when the write fails. */
    public synchronized boolean save(String appKey, String userId, String token, int expireAt) {
        String prefix = scope;
        if (prefix == null || isBlank(appKey) || isBlank(userId) || isBlank(token)) {
            return false;
        }
        return prefs.edit()
                .putString(prefix + "appKey", appKey)
                .putString(prefix + "userId", userId)
                .putString(prefix + "token", token)
                .putInt(prefix + "expireAt", expireAt)
                .commit();
    }

    public synchronized boolean setAgoraAppId(String agoraAppId) {
        String prefix = scope;
        return prefix != null && prefs.edit().putString(prefix + "agoraAppId", agoraAppId).commit();
    }

    public String getUserId() {
        return read("userId");
    }

    public String getAppKey() {
        return read("appKey");
    }

    /** Blank once the stored expiry (epoch seconds, 0 for none) has passed. */
    public String getToken() {
        String prefix = scope;
        int expireAt = prefix == null ? 0 : prefs.getInt(prefix + "expireAt", 0);
        if (expireAt > 0 && expireAt <= System.currentTimeMillis() / 1000L) {
            return "";
        }
        return read("token");
    }

    public String agoraAppId() {
        return read("agoraAppId");
    }

    private String read(String key) {
        String prefix = scope;
        return prefix == null ? "" : prefs.getString(prefix + key, "");
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
