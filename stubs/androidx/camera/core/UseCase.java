// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): what a camera is bound to do for a lifecycle.
package androidx.camera.core;

public abstract class UseCase {
}
