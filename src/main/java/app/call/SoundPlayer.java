/*
 * Playback contract: start reports whether playback could begin, stop halts it, and release frees
 * its resources.
 */
package app.call;

import java.io.IOException;

public interface SoundPlayer {
    boolean start() throws IOException;

    void stop();

    void release();
}
