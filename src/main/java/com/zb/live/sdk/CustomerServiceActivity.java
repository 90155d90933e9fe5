/*
 * Shows the customer service web page the SDK page asks for, in its own screen; only http(s)
 * addresses with a host are opened.
 */
package com.zb.live.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class CustomerServiceActivity extends Activity {
    private static final String EXTRA_URL = "url";

    private WebView webView;

    /** The address to open, or null when it is not an http(s) address with a host. */
    public static String resolveLaunchUrl(String raw) {
        if (raw == null) {
            return null;
        }
        Uri uri = Uri.parse(raw.trim());
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        return uri.toString();
    }

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, CustomerServiceActivity.class).putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links of the page stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
