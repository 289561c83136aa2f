package ir.ralnotra.pasokhplus.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebView;

import ir.ralnotra.pasokhplus.R;
import ir.ralnotra.pasokhplus.process.BackgroundScanner;
import ir.ralnotra.pasokhplus.process.Page;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the scanner screen's host: it does only what Android, the camera and the page's
 * JavaScript would do (start the activity, bring up the surface, deliver frames, run set_mode).
 */
final class ScannerHost {
    /** Preview size of the camera, as the sheet photos are taken (portrait, about 1 MP). */
    static final int WIDTH = 864, HEIGHT = 1152;
    final ActivityController<PasokhActivity> controller;
    final PasokhActivity activity;
    final List<String> js = new ArrayList<>();
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** The background thread that runs every AsyncTask, in the order they are started. */
    static final ExecutorService SCANS = Executors.newSingleThreadExecutor();

    /** Points external storage at a folder (before the app's classes read it) and resets the screen's state. */
    static void storage(Path folder) {
        ShadowEnvironment.setExternalStorageDirectory(folder);
        ShadowEnvironment.setExternalStoragePublicDirectory(folder);
        // the data folder is fixed when the class first loads: point it at this test's storage too
        PasokhActivity.dataDir = folder.resolve("Android/data/ir.ralnotra.pasokhplus/files") + File.separator;
        new File(PasokhActivity.dataDir).mkdirs();
        PasokhActivity.theme = null;
        PasokhActivity.camera = null;
        PasokhActivity.scanState = 0;
        PasokhActivity.loadSettings("{}");
        BackgroundScanner.status = 0;
        BackgroundScanner.pagesById.clear();
        Page.scanMode = -1;
    }

    ScannerHost(String mode, String zipName) {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(WIDTH, HEIGHT);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.release();
        // what camera 0 offers whenever it is opened
        ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters").put(0, parameters);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowPausedAsyncTask.overrideExecutor(SCANS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasokhActivity.class);
        if (mode != null)
            intent.putExtra("mode", mode).putExtra("zipname", zipName);
        controller = Robolectric.buildActivity(PasokhActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The surface comes up and the page finishes loading; the page runs set_mode as Scanner.html does. */
    ScannerHost start() {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        activity.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
        WebView web = activity.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/WebScanner/");
        runLooper();
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("Android");
        if (js.contains("set_mode('key');"))
            bridge.ScanKey();
        else if (js.contains("set_mode('scan');"))
            bridge.ScanPasokh();
        return this;
    }

    /** The screen goes away: paused (camera released), stopped and destroyed. */
    void close() {
        controller.pause().stop().destroy();
    }

    /** One preview frame of a photo, as NV21 (luminance rows, then chroma), blurred by a kernel of the given size. */
    void frame(String photo, int blur) throws Exception {
        Mat gray = Imgcodecs.imread(photo, Imgcodecs.IMREAD_GRAYSCALE);
        if (blur > 1)
            Imgproc.blur(gray, gray, new org.opencv.core.Size(blur, blur));
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        gray.get(0, 0, nv21);
        shadowOf(PasokhActivity.camera).invokePreviewCallback(nv21);
        // scans run one after another, as on Android, so once this marker has run every scan
        // started so far (a cancelled one goes on to its end) has ended and posted its outcome
        SCANS.submit(() -> { }).get();
        runLooper();
    }

    /** Runs the main looper task by task, noting each script the page is sent. */
    void runLooper() {
        ShadowWebView web = activity.webView == null ? null : shadowOf(activity.webView);
        String last = web == null ? null : web.getLastLoadedUrl();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = web == null ? null : web.getLastLoadedUrl();
            if (url != null && !url.equals(last) && url.startsWith("javascript:"))
                js.add(url.substring("javascript:".length()));
            last = url;
        }
    }
}
