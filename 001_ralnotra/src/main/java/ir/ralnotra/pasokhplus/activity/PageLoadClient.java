/*
 * After each page load, idles the activity when a key is present, then calls set_mode in the page
 * with the activity's mode as a quoted string.
 */
package ir.ralnotra.pasokhplus.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageLoadClient extends WebViewClient {
    final PasokhActivity activity;

    PageLoadClient(PasokhActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (PasokhActivity.havePasokhKey())
            PasokhActivity.idle();

        activity.loadJs("set_mode('" + activity.mode + "');");
    }
}
