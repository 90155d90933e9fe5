// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): which of the device's cameras to bind.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
