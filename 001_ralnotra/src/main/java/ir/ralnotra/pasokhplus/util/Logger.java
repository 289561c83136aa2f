/*
 * Static logging front end. Each call prints to Android's Log only while enabled is true, but
 * always forwards a level-prefixed line, such as "w: Net: timeout", to the shared sink.
 */
package ir.ralnotra.pasokhplus.util;

import android.util.Log;

public class Logger {

    protected static LogSink sink = new LogSink();

    protected static boolean enabled = true;

    /**
     * Replaces the sink for every later call. A null sink makes each logging method throw
     * NullPointerException.
     */
    public static void setSink(LogSink sink) {
        Logger.sink = sink;
    }

    public static void disable() {
        enabled = false;
    }

    public static void info(String TAG, String message) {
        if (enabled)
            Log.i(TAG, message);
        sink.record("i: " + TAG + ": " + message);
    }

    public static void debug(String TAG, String message) {
        // Debug messages go to Log's info level with a " : " prefix.
        if (enabled)
            Log.i(TAG, " : " + message);
        sink.record("d: " + TAG + ": " + message);
    }

    public static void warn(String tag, String message) {
        if (enabled)
            Log.w(tag, message);
        sink.record("w: " + tag + ": " + message);
    }

    public static void error(String TAG, String message) {
        if (enabled)
            Log.e(TAG, message);
        sink.record("e: " + TAG + ": " + message);
    }

    public static void errorAndReport(String TAG, String message,
                                      Throwable throwable) {
        if (enabled)
            Log.e(TAG, message);
        sink.record("e: " + TAG + ": " + message);
        sink.recordThrowable(throwable);
    }
}
