/*
 * Debug trace of the feed and the room media: every line goes to Logger (so only while debuggable)
 * prefixed with whether the native feed is visible and how long ago the last room entry was
 * marked, so a line can be read against the entry it belongs to.
 */
package app.debug;

import android.os.SystemClock;

import app.log.Logger;

public final class DebugLogSink {
    private static volatile boolean feedVisible;
    private static volatile String entry = "";
    private static volatile long entryAt;

    private DebugLogSink() {
    }

    public static void log(String line) {
        String mark = entry.isEmpty() ? "-" : entry + " +" + (SystemClock.elapsedRealtime() - entryAt) + "ms";
        Logger.info("Debug", "[feed=" + (feedVisible ? 1 : 0) + " entry=" + mark + "] " + line);
    }

    public static void traceFeedAccept(String event, String detail) {
        log("FEED_ACCEPT event=" + event + (detail.isEmpty() ? "" : " detail=" + detail));
    }

    public static void setFeedVisible(boolean visible) {
        if (feedVisible != visible) {
            feedVisible = visible;
            log("FEED_VISIBLE " + visible);
        }
    }

    /** Starts the clock of a room entry ("seamless", ...) that later lines are measured from. */
    public static void markEntry(String kind, String roomId) {
        entryAt = SystemClock.elapsedRealtime();
        entry = kind + ":" + roomId;
        log("ENTRY_MARK");
    }
}
