// Stand-in for CameraX (androidx.camera, served only by Google's Maven repository, which this
// build cannot reach): one camera frame handed to an analyzer, closed when the analyzer is done.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    @Override
    void close();

    interface PlaneProxy {
        int getRowStride();

        ByteBuffer getBuffer();
    }
}
