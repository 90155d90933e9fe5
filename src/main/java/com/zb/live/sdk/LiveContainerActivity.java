/*
 * The full-screen SDK container: shows the SDK fragment for the page, tabs and theme it was started
 * with; a back press goes to the page first.
 */
package com.zb.live.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import livesdk.PageType;
import livesdk.SecondaryPresentation;
import livesdk.TabPlacement;

public final class LiveContainerActivity extends FragmentActivity {
    private static final String EXTRA_THEME = "theme";
    private static final String EXTRA_PAGE = "page";
    private static final String EXTRA_TABS = "tabs";

    static Intent createIntent(Context context, LiveTheme theme, PageType page, TabPlacement tabs) {
        return new Intent(context, LiveContainerActivity.class)
                .putExtra(EXTRA_THEME, theme.name())
                .putExtra(EXTRA_PAGE, page.name())
                .putExtra(EXTRA_TABS, tabs.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment into the content view.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Fragment fragment = LiveSDK.createFragment(
                    LiveTheme.valueOf(extra(intent, EXTRA_THEME, LiveTheme.LIGHT.name())),
                    PageType.valueOf(extra(intent, EXTRA_PAGE, PageType.HOME.name())),
                    TabPlacement.valueOf(extra(intent, EXTRA_TABS, TabPlacement.TOP_TABS.name())),
                    SecondaryPresentation.AUTOMATIC);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "live").commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        if (!LiveSDK.handleBack()) {
            super.onBackPressed();
        }
    }

    private static String extra(Intent intent, String key, String fallback) {
        String value = intent.getStringExtra(key);
        return value != null ? value : fallback;
    }
}
