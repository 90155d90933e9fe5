// Stand-in for the Flutter embedding (not served by the registries): a plugin attached to an
// engine, and what the engine hands it.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Built from the engine alone, whereas Flutter's binding is handed each part separately and
     * also offers the app's Flutter assets.
     */
    class FlutterPluginBinding {
        private final FlutterEngine engine;

        public FlutterPluginBinding(FlutterEngine engine) {
            this.engine = engine;
        }

        public Context getApplicationContext() {
            return engine.getApplicationContext();
        }

        public FlutterEngine getFlutterEngine() {
            return engine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return engine.getDartExecutor();
        }

        public TextureRegistry getTextureRegistry() {
            return engine.getRenderer();
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return engine.getPlatformViewRegistry();
        }
    }
}
