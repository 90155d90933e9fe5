/*
 * The SDK's log: info and warn are written only while debuggable, error always, with the throwable
 * attached. Tags are prefixed with "LiveSDK.".
 */
package app.log;

import android.util.Log;

public final class Logger {
    private static volatile boolean debuggable;

    private Logger() {
    }

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void info(String tag, String message) {
        if (debuggable) {
            Log.i("LiveSDK." + tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (debuggable) {
            Log.w("LiveSDK." + tag, message);
        }
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e("LiveSDK." + tag, message, error);
    }
}
