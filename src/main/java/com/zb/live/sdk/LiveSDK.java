/*
 * The live SDK's entry for its host: initialize installs the runtime with the host's config and
 * theme, the container callback is where the containers report to the host, and the page is shown
 * either in a fragment the host embeds (createFragment) or full screen in LiveContainerActivity
 * (open, openBottomTabs, openRecharge). close and handleBack act on the container shown now; the
 * wallet balance is read from the live API and answered on the main thread.
 */
package com.zb.live.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.bridge.SdkRuntime;

import http.HttpException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import livesdk.PageType;
import livesdk.SecondaryPresentation;
import livesdk.TabPlacement;

import org.json.JSONObject;

public final class LiveSDK {
    /** Told the outcome of getWalletBalance: status 0 with the balance, or the failure and null. */
    public interface WalletCallback {
        void onResult(int status, String message, WalletBalance balance);
    }

    public static final class WalletBalance {
        private final long diamond;
        private final long diamondDebt;

        WalletBalance(long diamond, long diamondDebt) {
            this.diamond = diamond;
            this.diamondDebt = diamondDebt;
        }

        public long getDiamond() {
            return diamond;
        }

        public long getDiamondDebt() {
            return diamondDebt;
        }
    }

    private static WeakReference<LiveContainerFragment> shown = new WeakReference<>(null);

    private LiveSDK() {
    }

    public static void initialize(Context context, LiveConfig config, LiveTheme theme) {
        SdkRuntime.INSTANCE.install(context, config, theme);
    }

    public static void setContainerCallback(LiveContainerCallback callback) {
        SdkRuntime.INSTANCE.setContainerCallback(callback);
    }

    public static Fragment createFragment(LiveTheme theme, PageType page, TabPlacement tabs,
            SecondaryPresentation secondary) {
        return LiveContainerFragment.newInstance(theme, page, tabs, secondary);
    }

    public static void open(Activity activity, LiveTheme theme) {
        activity.startActivity(LiveContainerActivity.createIntent(activity, theme, PageType.HOME, TabPlacement.TOP_TABS));
    }

    public static void openBottomTabs(Activity activity, LiveTheme theme) {
        activity.startActivity(LiveContainerActivity.createIntent(activity, theme, PageType.HOME, TabPlacement.BOTTOM_TABS));
    }

    public static void openRecharge(Activity activity, LiveTheme theme) {
        activity.startActivity(LiveContainerActivity.createIntent(activity, theme, PageType.RECHARGE, TabPlacement.TOP_TABS));
    }

    /** Finishes the full-screen container, if one is open. */
    public static void close() {
        LiveContainerFragment fragment = shown.get();
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (activity instanceof LiveContainerActivity) {
            activity.finish();
        }
    }

    /** True when the shown container took the back press (its page went back). */
    public static boolean handleBack() {
        LiveContainerFragment fragment = shown.get();
        return fragment != null && fragment.handleBack();
    }

    public static void getWalletBalance(WalletCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status;
            String message;
            WalletBalance balance = null;
            try {
                JSONObject response = SdkRuntime.INSTANCE.getAuth()
                        .request("GET", "/api/wallet/balance", null, null, null, null);
                int httpStatus = response.optInt("_httpStatus");
                status = httpStatus >= 400 ? httpStatus : response.optInt("code");
                message = response.optString("message");
                JSONObject data = response.optJSONObject("data");
                if (status == 0 && data != null) {
                    balance = new WalletBalance(data.optLong("diamond"), data.optLong("diamondDebt"));
                }
            } catch (IOException e) {
                status = e instanceof HttpException ? ((HttpException) e).getCode() : -1;
                message = String.valueOf(e.getMessage());
            }
            int finalStatus = status;
            String finalMessage = message;
            WalletBalance finalBalance = balance;
            main.post(() -> callback.onResult(finalStatus, finalMessage, finalBalance));
        }, "live-wallet").start();
    }

    static LiveContainerFragment shown() {
        return shown.get();
    }

    static void setShown(LiveContainerFragment fragment) {
        shown = new WeakReference<>(fragment);
    }

    static void clearShown(LiveContainerFragment fragment) {
        if (shown.get() == fragment) {
            shown = new WeakReference<>(null);
        }
    }
}
