/*
 * Adds two plugins to a Flutter engine's plugin registry, each in its own try block, so a plugin
 * whose construction or registration throws is logged and the next one is still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as the Flutter tool generates it for an app.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new app.live.LiveSdkPlugin());
        } catch (Exception e) {
            // The exception is logged with the plugin and class names and not rethrown, so
            // registerWith itself never fails on a bad plugin.
            Log.e(TAG, "Error registering plugin zb_live_sdk, app.live.LiveSdkPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.platform.PlatformViewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin platform_view, app.platform.PlatformViewPlugin", e);
        }
    }
}
