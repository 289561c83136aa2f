/*
 * Runs one script in the activity's WebView by loading it as a javascript: URL; any exception is
 * logged together with the script and not rethrown.
 */
package ir.ralnotra.pasokhplus.activity;

import ir.ralnotra.pasokhplus.util.AppLogger;

final class ScriptRunnable implements Runnable {
    final PasokhActivity activity;
    final String script;

    ScriptRunnable(PasokhActivity activity, String script) {
        this.activity = activity;
        this.script = script;
    }

    @Override
    public final void run() {
        try {
            activity.webView.loadUrl("javascript:" + script);
        } catch (Exception e) {
            AppLogger.error("pasokhplus.PasokhActivity", "Cant load Js 2: " + script + "  ERROR:" + e.getMessage());
        }
    }
}
