package ir.ralnotra.pasokhplus.util;

import android.content.Context;

import org.opencv.android.LoaderCallbackInterface;
import org.opencv.core.Core;

/**
 * The app's own OpenCV loader: loads OpenCV's native library itself, with no OpenCV Manager app,
 * and reports the outcome to the callback.
 */
public final class OpenCVLoader {

    /**
     * Reports SUCCESS, or INIT_FAILED when the library cannot be loaded; the version and context
     * are only logged. Returns true, since the request itself was always taken.
     */
    public static boolean initialize(String version, Context context, LoaderCallbackInterface callback) {
        AppLogger.info("OpenCVLoader", "loading " + Core.NATIVE_LIBRARY_NAME + " for " + version + " in " + context);
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            AppLogger.error("OpenCVLoader", "cant load " + Core.NATIVE_LIBRARY_NAME + ": " + e.getMessage());
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        callback.onManagerConnected(status);
        return true;
    }
}
