/*
 * Copies a signed APK with one extra id-value pair placed last among the pairs of its APK signing
 * block, which ends right before the ZIP central directory. It finds the end-of-central-directory
 * record and rewrites both copies of the block's size. It splices the pair in before the trailing
 * size and magic, then shifts the stored central directory offset by the pair's length.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes a copy of a signed APK with one more id-value pair in its APK signing block, the way a
 * channel tool marks a build after signing (the signatures do not cover that block's pairs).
 */
public final class ChannelApks {
    public static final File SAMPLE = new File("target/test-data/sample.apk");

    private ChannelApks() {
    }

    public static File withPair(File apk, File out, int id, String value) throws IOException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = bytes.length - 22;
        while (in.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        int centralDirectory = in.getInt(eocd + 16);
        int blockSize = (int) in.getLong(centralDirectory - 24);
        // The size excludes the leading 8-byte size field itself, so the block starts blockSize +
        // 8 bytes before the central directory.
        int blockStart = centralDirectory - blockSize - 8;
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        int pairLength = 12 + text.length;
        ByteBuffer pair = ByteBuffer.allocate(pairLength).order(ByteOrder.LITTLE_ENDIAN);
        // A pair's 8-byte length counts the 4-byte id and the value; for "gf" that is 6, and
        // pairLength is 14.
        pair.putLong(4 + text.length).putInt(id).put(text);
        ByteBuffer size = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(blockSize + pairLength);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(bytes, 0, blockStart);
        result.write(size.array());
        result.write(bytes, blockStart + 8, centralDirectory - 24 - blockStart - 8);
        result.write(pair.array());
        result.write(size.array());
        result.write(bytes, centralDirectory - 16, 16);
        byte[] tail = Arrays.copyOfRange(bytes, centralDirectory, bytes.length);
        // The offset field sits 16 bytes into the end record, here located relative to the copied
        // tail.
        ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd - centralDirectory + 16, centralDirectory + pairLength);
        result.write(tail);
        Files.write(out.toPath(), result.toByteArray());
        return out;
    }
}
