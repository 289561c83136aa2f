/*
 * Handles the OpenCV manager's connection status for the activity. On success it opens the camera
 * if none exists, sets the shared scan state to 1 and loads the theme. Each listed failure status
 * finishes the activity with its own error code.
 */
package ir.ralnotra.pasokhplus.activity;

import android.content.Context;
import android.os.Build;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;

import ir.ralnotra.pasokhplus.util.AppLogger;

final class OpenCvLoaderCallback extends BaseLoaderCallback {
    final PasokhActivity activity;

    OpenCvLoaderCallback(PasokhActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onManagerConnected(int status) {
        AppLogger.info("pasokhplus.PasokhActivity", "onManagerConnected: status=" + status);
        AppLogger.info("pasokhplus.PasokhActivity", "CPU_ABI: " + Build.CPU_ABI);
        switch (status) {
            case LoaderCallbackInterface.INIT_FAILED:
                activity.finishWithError("E_OPENCV_LOAD_INIT_FAILED");
                break;
            case LoaderCallbackInterface.INSTALL_CANCELED:
                activity.finishWithError("E_OPENCV_NOT_FOUND");
                break;
            case LoaderCallbackInterface.SUCCESS:
                AppLogger.info("pasokhplus.PasokhActivity", "OpenCV loaded successfully");
                AppLogger.info("pasokhplus.PasokhActivity", "Loading prev");
                // The camera is shared static state, so it is opened only when no earlier call has
                // left one in place.
                if (PasokhActivity.camera == null) {
                    activity.openCamera();
                }
                // Set after the camera check and before loadTheme, so the theme loads with the
                // ready state already recorded.
                PasokhActivity.scanState = 1;
                activity.loadTheme();
                break;
            case LoaderCallbackInterface.MARKET_ERROR:
                activity.finishWithError("E_OPENCV_LOAD_UNEXPECTED_6");
                break;
            case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION:
                activity.finishWithError("E_OPENCV_NOT_SUITABLE");
                break;
            default:
                // An unknown status code still gets the base class handling before the activity is
                // finished with the generic error code.
                super.onManagerConnected(status);
                activity.finishWithError("E_OPENCV_LOAD_UNEXPECTED_1");
                break;
        }
    }
}
