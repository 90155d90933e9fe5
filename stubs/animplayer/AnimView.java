// Stand-in for the gift animation renderer, a view that decodes an MP4 gift animation with the
// device's video decoder and draws it through GL, which can't run under Robolectric. It reads the
// animation's length from the file's movie header (moov/mvhd), shows the view for that long and
// then reports the end; a file without a readable movie header is reported as failed.
package animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AnimView extends View {

    public interface AnimListener {
        void onComplete();

        void onFailed(String message);
    }

    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnimListener listener;
    private final Runnable end = () -> {
        if (listener != null) {
            listener.onComplete();
        }
    };

    public AnimView(Context context) {
        super(context);
    }

    public void setAnimListener(AnimListener listener) {
        this.listener = listener;
    }

    public void startPlay(File file) {
        handler.removeCallbacks(end);
        try {
            long length = durationMs(file);
            setVisibility(VISIBLE);
            handler.postDelayed(end, length);
        } catch (IOException e) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onFailed(e.getMessage());
                }
            });
        }
    }

    public void stopPlay() {
        handler.removeCallbacks(end);
        setVisibility(GONE);
    }

    private static long durationMs(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            long limit = in.length();
            while (pos + 8 <= limit) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = limit - pos;
                }
                if (size < header) {
                    break;
                }
                if (type == MOOV) {
                    limit = pos + size;
                    pos += header;
                } else if (type == MVHD) {
                    int version = in.readInt() >>> 24;
                    in.skipBytes(version == 1 ? 16 : 8);
                    long scale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (scale == 0) {
                        break;
                    }
                    return duration * 1000 / scale;
                } else {
                    pos += size;
                }
            }
        } catch (java.io.EOFException e) {
            // falls through to the missing-header failure
        }
        throw new IOException("no movie header in " + file.getName());
    }
}
