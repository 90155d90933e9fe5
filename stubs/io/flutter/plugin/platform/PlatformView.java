// Stand-in for the Flutter embedding (not served by the registries): a native view shown inside
// the Flutter view.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
