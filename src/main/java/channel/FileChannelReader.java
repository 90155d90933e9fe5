package channel;

import com.meituan.android.walle.PayloadReader;

import java.io.File;

/**
 * Reads the channel text that the APK carries as a plain UTF-8 value under its own id in the APK
 * signing block; null when the APK has none.
 */
public final class FileChannelReader {
    /** The signing-block id of the channel text ("chnl"). */
    public static final int CHANNEL_BLOCK_ID = 0x63686e6c;

    private FileChannelReader() {
    }

    public static String readChannel(File apkFile) {
        return PayloadReader.getString(apkFile, CHANNEL_BLOCK_ID);
    }
}
