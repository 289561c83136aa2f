/*
 * Exposes scan controls to the page's JavaScript; each call switches the shared Page.scanMode, and
 * calling again for the mode already active skips the current scan instead.
 */
package ir.ralnotra.pasokhplus.activity;

import android.webkit.JavascriptInterface;

import ir.ralnotra.pasokhplus.process.Page;
import ir.ralnotra.pasokhplus.util.AppLogger;

public final class JsBridge {
    final PasokhActivity activity;

    public JsBridge(PasokhActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean CanScanPasokh() {
        return PasokhActivity.havePasokhKey();
    }

    /**
     * Returns false when no key is available or after switching the mode to 1; returns true only
     * when mode 1 was already set and the scan was skipped.
     */
    @JavascriptInterface
    public final boolean ScanPasokh() {
        if (!CanScanPasokh())
            return false;

        AppLogger.info("pasokhplus.PasokhActivity", "ScanPasokh event");
        if (Page.scanMode != 1)
            Page.scanMode = 1;
        else {
            PasokhActivity.skipScan();
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public final boolean ScanKey() {
        AppLogger.info("pasokhplus.PasokhActivity", "ScanKey event");
        // Needs no key check: it switches to mode 0 and returns false, or skips the scan and
        // returns true when mode 0 is already set.
        if (Page.scanMode != 0)
            Page.scanMode = 0;
        else {
            PasokhActivity.skipScan();
            return true;
        }
        return false;
    }
}
