// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): the view that shows a camera preview. Robolectric draws nothing, so it is a
// plain frame that offers itself as the preview's surface provider.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
