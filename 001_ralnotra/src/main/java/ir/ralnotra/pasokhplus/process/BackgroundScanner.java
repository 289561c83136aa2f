/*
 * Decides whether a camera preview frame is sharp enough to grade, then turns the chosen frame
 * into a Page and acts on the outcome. On the worker thread, scan copies the frame into a reused
 * buffer and rates the sharpness of its luminance rows by the standard deviation of their
 * Laplacian. It keeps the sharpest frame across calls and accepts one once it passes a threshold.
 * The accepted frame is processed against lastPage and pagesById. On the UI thread, onPostExecute
 * reports the result to the activity's page scripts, saves the image and either shows it, returns
 * it to the caller or restarts the preview. Static fields carry state between task instances.
 * status moves from 1 at the start of a scan to 0 when another frame may be tried, or to 3 once
 * the activity is finished.
 */
package ir.ralnotra.pasokhplus.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;

import ir.ralnotra.pasokhplus.activity.PasokhActivity;
import ir.ralnotra.pasokhplus.util.AppLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

/**
 * scan runs on the worker thread and onPostExecute on the UI thread; static fields keep their
 * values between executions, so blur counting and the kept sharpest frame span several frames.
 */
public final class BackgroundScanner extends AsyncTask<byte[], Integer, Page> {

    /**
     * Must be set before execution; scan returns null without reading the frame while it is null.
     */
    public Camera camera;
    public static Context context;
    public static PasokhActivity activity;
    public static int status = 0; // 1: Start, 0: No_Problem, 3: End
    /**
     * scan does no work and returns null while this is null; otherwise it is handed to the Page
     * constructor as the reference page.
     */
    public static Page lastPage = null;
    /**
     * Holds key pages by group code: scan stores results here in scan mode 0, and onPostExecute
     * looks up the entry for a result's group code to draw against.
     */
    public static HashMap<Integer, Page> pagesById = new HashMap<>(4);
    /**
     * Allocated once from the first frame's preview size and overwritten in place by every later
     * frame.
     */
    private static Mat grayMat = null;
    private static Mat laplacianMat = null;
    /**
     * Counts frames since the last accepted one during which the best sharpness stayed under the
     * threshold; reset to 0 only when a frame is accepted.
     */
    private static int blurFrames = 0;
    /**
     * A submat view of grayMat until a sharper frame is kept as a copy, which later frames put
     * into grayMat leave alone.
     */
    private static Mat sharpestMat = null;
    /**
     * Highest Laplacian standard deviation seen since the last reset, compared with the threshold
     * in scan.
     */
    private static double sharpest = 0;


    @Override
    final protected Page doInBackground(byte[]... data) {
        return scan(data);
    }

    @Override
    final protected void onPostExecute(Page pageResult) {
        // A mismatch means the group key was not found: the activity is finished with an error
        // code built from the group code, and status 3 marks the end.
        if (pageResult != null && pageResult.state == Page.STATE_MISMATCH) {
            synchronized (this) {
                // finish activity & inform system
                activity.finishWithError("E_GROUP_KEY_NOT_FOUND_" + pageResult.getGroupCode());
            }
            status = 3;
            return;
        }
        if (pageResult != null && pageResult.state == Page.STATE_READY) {
            // Scan mode 1 passes the "nomre" result, scan mode 0 passes a fixed key marker and any
            // other mode passes "other".
            String successScript = "ProcessingSuccess('" + (Page.scanMode == 1 ? pageResult.results.get("nomre") : Page.scanMode == 0 ? "Scan_Page_Key" : "other") + "')";
            activity.loadJs(successScript);

            // Start Saving Result Image
            DebugLog.disable();
            AppLogger.info("ScanInBackground", "Saving result...");
            final ProcessImage imageToSave = pageResult.image;
            if (imageToSave != null) {
                try {
                    AppLogger.info("ScanInBackground", "Bagh Baghoo 1");
                    final String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".jpg";
                    // SaveRunnable runs alongside the saves below and is joined before the outcome
                    // is acted on, so its work finishes before the activity can be finished.
                    Thread saveThread = new Thread(new SaveRunnable(this, fileName, pageResult));
                    saveThread.start();

                    pageResult.finish();

                    AppLogger.info("ScanInBackground", "save page img to data");
                    // The image is saved once before draw and once to the external path after it;
                    // only the second save's return value decides what happens next.
                    imageToSave.save(ProcessImage.pathFor(fileName));
                    AppLogger.info("ScanInBackground", "Bagh Baghoo 1.5");

                    // The lookup gives null when no key page has been stored for this group code.
                    pageResult.draw(pagesById.get(pageResult.getGroupCode()));

                    AppLogger.info("ScanInBackground", "Bagh Baghoo 2");
                    boolean result = imageToSave.save(ProcessImage.externalPath(fileName));
                    AppLogger.info("ScanInBackground", "Bagh Baghoo 2.5");

                    saveThread.join();
                    AppLogger.info("ScanInBackground", "Bagh Baghoo 3");
                    if (result) {
                        AppLogger.info("ScanInBackground", "SUCCESS writing image to external storage");
                        // An empty mode shows the saved image in a viewer; any other mode returns
                        // the result to the calling activity.
                        if ("".equals(activity.mode)) {
                            if (PasokhActivity.checkSetting("show_scan_image_after_scan", "false")) {
                                // ignore
                            } else {
                                // display saved image
                                synchronized (fileName) {
                                    String joinedFileName = ProcessImage.externalPath(fileName); // file path of saved image
                                    Intent intent = new Intent();
                                    // NEW_TASK is set because the activity is started from the
                                    // stored context rather than from within an activity's own
                                    // task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW); // with action view
                                    File imageFile = new File(joinedFileName); // the File to load
                                    intent.setDataAndType(Uri.fromFile(imageFile), "image/*"); // mime type
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            // finish activity & inform system
                            final Intent intent = new Intent();
                            // The caller receives the file name and the results map serialised to
                            // JSON with Gson.
                            intent.putExtra("fileName", fileName);
                            intent.putExtra("tashihResult", new Gson().toJson(pageResult.results));

                            // When this check holds, the activity stays open and status 0 lets
                            // scanning go on; otherwise the activity is finished and status
                            // becomes 3.
                            if (PasokhActivity.checkSetting("send_back_after_scan", "false")) {
                                status = 0;
                            } else {
                                synchronized (intent) {
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();

                                }
                                status = 3;
                            }
                        }
                    } else {
                        // A failed external save only logs; the preview is still restarted below.
                        AppLogger.info("ScanInBackground", "Fail writing image to external storage");
                    }
                } catch (Exception e) {
                    AppLogger.error("ScanInBackground", "Err in Opencv Save :" + e.getMessage());
                    e.printStackTrace();
                }
                // end saving
                AppLogger.info("ScanInBackground", "Pic Saved");
            } else {
                AppLogger.error("ScanInBackground", "Failed, Pic not save");
            }

            // refresh camera
            AppLogger.info("ScanInBackground", "CAMLOG 1");
            // Reached after the save block whether or not it succeeded, so the preview restarts
            // after every ready result.
            synchronized (activity) {
                PasokhActivity.checkCamera();
                AppLogger.info("ScanInBackground", "startCameraPreview");
                activity.restartPreview();
            }

            AppLogger.info("ScanInBackground", "CAMLOG 2");
        } else {
            // Covers null results and states other than mismatch and ready: status is reset and
            // the preview restarted so the next frame can be scanned.
            status = 0;

            PasokhActivity.checkCamera();
            synchronized (activity) {
                // start camera preview
                AppLogger.info("ScanInBackground", "startCameraPreview");
                activity.restartPreview();
            }
        }
    }
    private Page scan(byte[]... data) {
        // Marks a scan in progress; early null returns leave it at 1 until onPostExecute resets it
        // to 0.
        status = 1;
        AppLogger.info("ScanInBackground", "Hi 1");
        AppLogger.warn("ScanInBackground", "4 stamp=null? :" + (Stamp.trueStamp == null));

        try {
            AppLogger.info("ScanInBackground", "Hi 2");
            if (lastPage == null)
            {
                AppLogger.warn("ScanInBackground", "Sala 04");
                return null;
            }
            AppLogger.info("ScanInBackground", "Hi 3");
            ProcessImage processImage = new ProcessImage();
            try {
                AppLogger.info("ScanInBackground", "******************************* Reading image... ****************************");
                AppLogger.info("ScanInBackground", "LOG 0: data[0].length:" + data[0].length);
                byte[] frame = data[0];
                if (camera == null) {
                    return null;
                }
                Camera.Parameters parameters = camera.getParameters();
                int width = parameters.getPreviewSize().width;
                // Example: a 640x480 preview gives a 720x640 single-channel buffer.
                int height = parameters.getPreviewSize().height;
                AppLogger.info("ScanInBackground", "LOG 1");
                // YUV preview frame: luminance rows plus half as many chroma rows
                if (grayMat == null)
                    grayMat = new Mat(height + height / 2, width, CvType.CV_8UC1);
                if (laplacianMat == null)
                    laplacianMat = new Mat(grayMat.height(), width, CvType.CV_8UC1);
                AppLogger.info("ScanInBackground", "LOG 2");
                // Copies the whole frame byte array into grayMat starting at row 0.
                grayMat.put(0, 0, frame);
                // Cancellation is checked between steps so a cancelled task stops before doing
                // further work.
                if (isCancelled()) {
                    return null;
                }
                AppLogger.info("ScanInBackground", "LOG 3");
                // A view over the first height rows, which are the luminance plane; it shares
                // memory with grayMat, so the next frame's put overwrites it.
                Mat lowBlurMat = grayMat.submat(0, height, 0, width);
                if (isCancelled()) {
                    return null;
                }
                AppLogger.info("ScanInBackground", "lowBlurMat");
                // Starts a new sequence: the current frame becomes the candidate and the best rate
                // is cleared, so any positive rate below replaces it with a copy.
                if (blurFrames == 0 || sharpestMat == null) {
                    sharpestMat = lowBlurMat;
                    sharpest = 0;
                }
                // calculate image sharpness:
                Imgproc.Laplacian(lowBlurMat, laplacianMat, CvType.CV_16S);
                if (isCancelled()) {
                    return null;
                }
                MatOfDouble mean = new MatOfDouble();
                MatOfDouble dev = new MatOfDouble();
                Core.meanStdDev(laplacianMat, mean, dev);
                // A higher standard deviation of the Laplacian means stronger edges, which is
                // taken as a sharper frame.
                double sharpRate = dev.get(0, 0)[0];
                mean.release();
                dev.release();
                AppLogger.info("ScanInBackground", "SHARP RATE: " + sharpRate);
                if (sharpRate > sharpest) {
                    sharpest = sharpRate;
                    // The clone keeps the best frame intact when later frames are written into
                    // grayMat.
                    sharpestMat = lowBlurMat.clone();
                }
                if (isCancelled()) {
                    return null;
                }
                // Example: if the best rate stays at 14, frames one to five return null; on the
                // sixth, blurFrames is 6, the threshold drops to 12 and the kept frame is
                // accepted. If it stays at 10, focus is requested and null returned; blurFrames is
                // not reset, so each later frame is checked against 12.
                int minSharpness = 17;
                if (sharpest < minSharpness) {
                    blurFrames++;
                    if (blurFrames < 6) {
                        status = 0;
                        return null;
                    }
                    minSharpness -= 5;
                    if (sharpest < minSharpness) {
                        status = 0;
                        synchronized (activity) {

                            activity.centerFocus();
                        }
                        return null;
                    }
                }
                // Accepting a frame resets the sequence, and processing uses the sharpest kept
                // copy, which may be an earlier frame than the current one.
                blurFrames = 0;
                sharpest = 0;
                lowBlurMat = sharpestMat;
                AppLogger.info("ScanInBackground", "LOG 4");
                processImage = new ProcessImage(lowBlurMat);
                AppLogger.info("ScanInBackground", "LOG 5");
                if (isCancelled()) {
                    return null;
                }

            } catch (Exception e) {
                // Any failure while reading or rating the frame drops it and allows the next one.
                status = 0;
                AppLogger.error("ScanInBackground", "Cant read camera image:" + e.getMessage());
                e.printStackTrace();
                return null;
            }
            if (isCancelled()) return null;

            // The preview stops and the page is told processing has started before the slow Page
            // construction.
            synchronized (activity) {
                AppLogger.info("ScanInBackground", "stopCameraPreview");
                PasokhActivity.stopPreview();
                activity.loadJs("underProcessing()");
            }
            AppLogger.info("ScanInBackground", "Processing image...");
            // The Page constructor does the page processing, using lastPage, the stored key pages
            // and this task.
            final Page result = new Page(processImage, lastPage, pagesById, this);
            // Returned as is so onPostExecute can finish the activity with the group-key error.
            if (result.state == Page.STATE_MISMATCH) {
                return result;
            }
            if (isCancelled()) {
                return null;
            }
            // An empty page is reported, then preview and focus restart here; the null return also
            // sends onPostExecute down its null branch, which restarts the preview again.
            if (result.state == Page.STATE_EMPTY) {
                status = 0;
                synchronized (activity) {

                    activity.loadJs("ProcessingFail('silence')");

                    // start camera preview
                    activity.restartPreview();
                    // camera auto-focus
                    activity.centerFocus();
                }
                return null;
            }
            // The beep runs on its own thread so it does not hold up the return of the result.
            new Thread(new BeepRunnable(this)).start();
            if (Page.scanMode == 0)
            {
                // In key-scan mode the result becomes the key page for its group code and replaces
                // any earlier page with the same code.
                pagesById.put(result.getGroupCode(), result);
            }

            return result;

        } catch (Exception e) {
            // Any processing failure resets status, reports a silent failure and restarts preview
            // and focus, then falls through to return null.
            status = 0;
            AppLogger.error("ScanInBackground", "Cant process image: " + e.getMessage());
            e.printStackTrace();
            synchronized (activity) {
                activity.loadJs("ProcessingFail('silence')");
                activity.restartPreview();
                activity.centerFocus();
            }
        }
        return null;
    }


}
