// Stand-in for the Flutter embedding (not served by the registries): the listener of permission
// results that the activity hands to plugins.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
