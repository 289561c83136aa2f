/*
 * Install callback handed to the OpenCV loader. install only logs an error. wait_install re-runs
 * OpenCvManagerHelper.init with the stored context. cancel ends the wait and reports
 * INSTALL_CANCELED.
 */
package ir.ralnotra.pasokhplus.util;

import android.content.Context;

import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;

final class OpenCVInstallCallback implements InstallCallbackInterface {
   final LoaderCallbackInterface loaderCallback;
   final Context context;
   private LoaderCallbackInterface callback;

   OpenCVInstallCallback(LoaderCallbackInterface loaderCallback, Context context) {
      this.loaderCallback = loaderCallback;
      this.context = context;
      // callback starts as the same object as loaderCallback, and cancel notifies through it.
      this.callback = this.loaderCallback;
   }

   @Override
   public final String getPackageName() {
      return "OpenCV Manager";
   }

   @Override
   public final void install() {
      AppLogger.error("OpenCVManager/Helper", "Nothing to install we just wait current installation");
   }

   @Override
   public final void cancel() {
      AppLogger.debug("OpenCVManager/Helper", "Wating for OpenCV canceled by user");
      // Clears the helper's shared initializing flag before the loader is told the install was
      // cancelled.
      OpenCvManagerHelper.initializing = false;
      AppLogger.debug("OpenCVManager/Helper", "Init finished with status 3");
      AppLogger.debug("OpenCVManager/Helper", "Calling using callback");
      this.callback.onManagerConnected(LoaderCallbackInterface.INSTALL_CANCELED);
   }

   @Override
   public final void wait_install() {
      OpenCvManagerHelper.init(this.context);
   }
}
