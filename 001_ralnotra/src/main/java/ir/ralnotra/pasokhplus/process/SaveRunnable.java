/*
 * Serializes a Page to JSON with Gson and writes it compressed to the given path; Gson uses the
 * SerializedName keys and skips transient fields.
 */
package ir.ralnotra.pasokhplus.process;

import com.google.gson.Gson;

import ir.ralnotra.pasokhplus.util.AppLogger;
import ir.ralnotra.pasokhplus.util.CompressedFileStore;

final class SaveRunnable implements Runnable {
    final BackgroundScanner scanner;
    final String path;
    final Page data;

    SaveRunnable(BackgroundScanner scanner, String path, Page data) {
        this.scanner = scanner;
        this.path = path;
        this.data = data;
    }

    @Override
    public final void run() {
        AppLogger.info("ScanInBackground", "save page data to zip");
        Gson gson = new Gson();
        CompressedFileStore.writeCompressed(path, gson.toJson(data));
    }
}
