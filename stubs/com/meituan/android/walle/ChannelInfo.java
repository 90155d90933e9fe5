// Stand-in for Walle's channel info (Walle is not served by the registries): the channel read from
// the APK.
package com.meituan.android.walle;

public final class ChannelInfo {
    private final String channel;

    public ChannelInfo(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
