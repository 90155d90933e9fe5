// Stand-in for the Flutter embedding (not served by the registries): the engine with its Dart
// executor, plugin registry, platform views and texture registry. The Dart side creates and disposes
// platform views on the flutter/platform_views channel ("create" {id, viewType, params}, "dispose"
// {id}), as Flutter's platform views channel does.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final TextureRegistry textureRegistry = new TextureRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        this.plugins = new PluginRegistry(this);
        new MethodChannel(dartExecutor, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Number id = call.argument("id");
            if ("create".equals(call.method)) {
                platformViewRegistry.createView(id.intValue(), call.argument("viewType"), call.argument("params"));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                platformViewRegistry.disposeView(id.intValue());
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public Context getApplicationContext() {
        return context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public TextureRegistry getRenderer() {
        return textureRegistry;
    }

    public void destroy() {
        plugins.removeAll();
        platformViewRegistry.disposeAll();
    }
}
