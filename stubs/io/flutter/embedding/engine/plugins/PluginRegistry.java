// Stand-in for the Flutter embedding (not served by the registries): the engine's plugins, attached
// to the engine when added and to the activity while one hosts the engine.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterEngine engine) {
        binding = new FlutterPlugin.FlutterPluginBinding(engine);
    }

    /**
     * A plugin added twice is kept and attached twice here; Flutter's registry ignores a plugin
     * whose class is already registered.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /**
     * Replaces the current activity without detaching plugins from it first, which Flutter does.
     */
    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding != null) {
            activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void removeAll() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
