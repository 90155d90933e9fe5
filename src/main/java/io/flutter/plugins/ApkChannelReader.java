/*
 * Reads a channel code from an APK by asking FileChannelReader first and ChannelReader.get second,
 * passing each raw value through normalize so that only an accepted code is ever returned,
 * otherwise null.
 */
package io.flutter.plugins;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.ChannelReader;

import java.io.File;
import java.util.regex.Pattern;

import channel.FileChannelReader;

/**
 * 读取 APK 签名块里的渠道字段：优先使用 FileChannelReader，读取不到时回退到 Walle。
 */
final class ApkChannelReader {
    private static final Pattern CHANNEL_CODE = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]{0,31}$");

    private ApkChannelReader() {}

    /**
     * Keeps only the text before any "=>", trims it, and requires 1 to 32 letters, digits, '_' or
     * '-' that start with a letter or digit, so "ab_1 => x" yields "ab_1"; two listed codes are
     * rejected in any case.
     */
    private static String normalize(String value) {
        if (value == null) return null;
        int separator = value.indexOf("=>");
        if (separator >= 0) value = value.substring(0, separator);
        value = value.trim();
        if (!CHANNEL_CODE.matcher(value).matches()) return null;
        if ("qiyoushequ".equalsIgnoreCase(value)) return null;
        if ("gf".equalsIgnoreCase(value)) return null;
        return value;
    }

    public static String read(File apkFile) {
        String channel = null;
        try {
            channel = normalize(FileChannelReader.readChannel(apkFile));
        } catch (RuntimeException ignored) {
        }
        // A value that normalize rejects also falls through to the second reader.
        if (channel != null) return channel;
        try {
            ChannelInfo info = ChannelReader.get(apkFile);
            if (info != null) channel = normalize(info.getChannel());
        } catch (RuntimeException ignored) {
        }
        return channel;
    }
}
