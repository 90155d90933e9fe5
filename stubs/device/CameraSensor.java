// Stand-in for the device's back camera, which Robolectric lacks: it shows the camera an image
// file (PNG, JPEG, ...) in place of what the lens sees, and each image analysis bound to a started
// lifecycle gets it as one YUV_420_888 frame (luminance from the pixels, neutral chroma). The start
// example and the tests call showImage as the device's part.
package device;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class CameraSensor {
    private static final Map<ImageAnalysis, LifecycleOwner> BOUND = new ConcurrentHashMap<>();

    private CameraSensor() {
    }

    public static void bind(LifecycleOwner owner, ImageAnalysis analysis) {
        BOUND.put(analysis, owner);
    }

    public static void unbind(ImageAnalysis analysis) {
        BOUND.remove(analysis);
    }

    /** Shows the camera the image at imagePath; returns how many analyses got the frame. */
    public static int showImage(String imagePath) throws IOException {
        BufferedImage image = ImageIO.read(new File(imagePath));
        if (image == null) {
            throw new IOException("not an image: " + imagePath);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                luminance[y * width + x] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
            }
        }
        int chromaWidth = (width + 1) / 2;
        byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        int delivered = 0;
        for (Map.Entry<ImageAnalysis, LifecycleOwner> entry : BOUND.entrySet()) {
            Lifecycle.State state = entry.getValue().getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                BOUND.remove(entry.getKey());
            } else if (state.isAtLeast(Lifecycle.State.STARTED)) {
                entry.getKey().deliver(new Frame(width, height, new Plane[] {
                        new Plane(luminance, width), new Plane(chroma, chromaWidth), new Plane(chroma, chromaWidth)}));
                delivered++;
            }
        }
        return delivered;
    }

    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int rowStride;

        Plane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
