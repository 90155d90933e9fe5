// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): the camera that use cases are bound to.
package androidx.camera.core;

public interface Camera {
}
