/*
 * A process-wide logging helper. info and warn are dropped unless the enabled flag is set, while
 * error always writes. setEnabled changes the flag for every caller, whether they go through
 * INSTANCE or the static field.
 */
package app.rtc;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class RtcLogger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    public static volatile boolean enabled;
    public static final RtcLogger INSTANCE = new RtcLogger();

    // Errors are always logged; the throwable is attached only while logging is enabled.
    public final void error(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (enabled && throwable != null) {
            Log.e("LiveSDK.RTC", msg, throwable);
            return;
        }
        Log.e("LiveSDK.RTC", msg);
    }

    public final void info(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!enabled) {
            return;
        }
        Log.i("LiveSDK.RTC", msg);
    }

    public final void setEnabled(boolean enabled) {
        RtcLogger.enabled = enabled;
    }

    public final void warn(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!enabled) {
            return;
        }
        Log.w("LiveSDK.RTC", msg);
    }
}
