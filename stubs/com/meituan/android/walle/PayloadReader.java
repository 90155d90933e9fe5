// Stand-in for Walle's payload reader (Walle is not served by the registries): reads one id-value
// pair of the APK signing block, the block that sits just before the zip's central directory.
package com.meituan.android.walle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class PayloadReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    private PayloadReader() {
    }

    /** The value stored under id as UTF-8 text, or null when the APK has no such pair. */
    public static String getString(File apkFile, int id) {
        byte[] value = get(apkFile, id);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public static byte[] get(File apkFile, int id) {
        if (apkFile == null || !apkFile.isFile()) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(apkFile, "r")) {
            long centralDirectory = centralDirectoryOffset(file);
            if (centralDirectory < 32) {
                return null;
            }
            // Only the block size stored in the footer is read, and the copy of the size at the
            // block's start, eight bytes before centralDirectory - blockSize, is never compared
            // with it, whereas Walle's reader rejects a block whose two sizes differ.
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > centralDirectory - 8) {
                return null;
            }
            ByteBuffer pairs = read(file, centralDirectory - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < EOCD_MIN_SIZE) {
            return -1;
        }
        int window = (int) Math.min(length, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = read(file, length - window, window);
        for (int at = window - EOCD_MIN_SIZE; at >= 0; at--) {
            if (tail.getInt(at) == EOCD_SIGNATURE) {
                return tail.getInt(at + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
