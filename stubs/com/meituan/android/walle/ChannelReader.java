// Stand-in for Walle's channel reader (Walle is not served by the registries): Walle stores a JSON
// object under id 0x71777777 of the APK signing block, whose "channel" field is the channel.
package com.meituan.android.walle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class ChannelReader {
    public static final int CHANNEL_BLOCK_ID = 0x71777777;

    private ChannelReader() {
    }

    public static ChannelInfo get(File apkFile) {
        String raw = PayloadReader.getString(apkFile, CHANNEL_BLOCK_ID);
        if (raw == null) {
            return null;
        }
        try {
            return new ChannelInfo(new JSONObject(raw).optString("channel", null));
        } catch (JSONException e) {
            return null;
        }
    }
}
