/*
 * What the host configures the live SDK with: its app id and user, the live API base (blank takes
 * the configured defaults), a fixed resource base (null follows the API's routes), where login
 * assertions come from and the origin they are asked for.
 */
package com.zb.live.sdk;

import auth.LoginAssertionSource;

public final class LiveConfig {
    public final String appId;
    public final String hostUid;
    public final String apiBaseUrl;
    public final boolean debuggable;
    public final String fixedResourceBaseUrl;
    public final LoginAssertionSource loginAssertionSource;
    public final String loginOrigin;
    /** Whether the feed keeps its RTC engine across rooms instead of building one per room. */
    public final boolean feedPagerEngineReuse = true;

    public LiveConfig(String appId, String hostUid, String apiBaseUrl, boolean debuggable,
            String fixedResourceBaseUrl, LoginAssertionSource loginAssertionSource, String loginOrigin) {
        this.appId = appId;
        this.hostUid = hostUid;
        this.apiBaseUrl = apiBaseUrl;
        this.debuggable = debuggable;
        this.fixedResourceBaseUrl = fixedResourceBaseUrl;
        this.loginAssertionSource = loginAssertionSource;
        this.loginOrigin = loginOrigin;
    }
}
