// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): the use case that shows the camera on a surface. Robolectric draws nothing,
// so it only keeps the surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
