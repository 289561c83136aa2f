/*
 * Gates info logging behind a static switch that starts off: log forwards to AppLogger only while
 * enabled, and enable and disableWithNotice also write a warning marking the change.
 */
package ir.ralnotra.pasokhplus.process;

import ir.ralnotra.pasokhplus.util.AppLogger;

public final class DebugLog {
    private static boolean enabled = false;

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
        AppLogger.warn("MyLog", "______  ENABLE LOG _______");
    }

    public static void disableWithNotice() {
        enabled = false;
        AppLogger.warn("MyLog", "______ DISABLE LOG _______");
    }

    public static void log(String tag, String str) {
        if (enabled) {
            AppLogger.info(tag, str);
        }
    }
}
