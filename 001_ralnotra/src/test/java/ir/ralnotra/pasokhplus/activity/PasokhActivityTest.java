/*
 * Drives the scanner activity end to end under Robolectric through ScannerHost. Each test builds a
 * host with an intent mode and store name, starts the surface and page, and feeds sheet photos as
 * preview frames. It then checks the scripts sent to the page, the result intent, the files
 * written and the activity's static state. storedKey lets grading tests first produce a real key
 * file through key mode.
 */
package ir.ralnotra.pasokhplus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;

import ir.ralnotra.pasokhplus.process.BackgroundScanner;
import ir.ralnotra.pasokhplus.process.Page;
import ir.ralnotra.pasokhplus.process.Stamp;
import ir.ralnotra.pasokhplus.process.ProcessImage;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.opencv.android.LoaderCallbackInterface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasokhActivityTest {
    static final String SHEETS = "src/test/resources/sheets/";
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void freshStorage() {
        // This runs before each test because the activity keeps its theme, camera, settings, scan
        // state and loaded pages in statics that would otherwise carry over between tests.
        ScannerHost.storage(storage.getRoot().toPath());
    }

    @Test
    public void keyModeReadsTheKeyAndReturnsIt() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        // The scanner page is loaded as data and then sent set_mode('key'); because the intent's
        // mode was key, so scanMode is 0 before any frame arrives.
        assertTrue(shadowOf(host.activity.webView).getLastLoadDataWithBaseURL().data.contains("function set_mode"));
        assertTrue(host.js.contains("set_mode('key');"));
        assertEquals(0, Page.scanMode);
        assertFalse(PasokhActivity.havePasokhKey());
        host.frame(SHEETS + "key_sheet.png", 0);

        assertTrue(PasokhActivity.havePasokhKey());
        assertTrue(host.js.contains("underProcessing()"));
        assertTrue(host.js.contains("ProcessingSuccess('Scan_Page_Key')"));
        // The beep starts off the test thread, so this polls up to 100 times at 20 ms, about two
        // seconds, before asserting.
        for (int i = 0; i < 100 && (host.players.isEmpty() || host.players.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++)
            Thread.sleep(20);
        assertEquals("the beep plays", ShadowMediaPlayer.State.STARTED, host.players.get(0).getState());
        // By default a key scan finishes the screen with RESULT_OK, the stored file name and the
        // results JSON, and the image exists in three places: the app's path, the external
        // pictures folder and the exam's store folder.
        assertTrue(host.activity.isFinishing());
        Intent result = shadowOf(host.activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
        String fileName = result.getStringExtra("fileName");
        assertTrue(result.getStringExtra("tashihResult").contains("\"groupcode\":\"1\""));
        assertTrue(new File(ProcessImage.pathFor(fileName)).isFile());
        assertTrue(new File(ProcessImage.externalPath(fileName)).isFile());
        assertTrue(new File(PasokhActivity.dataDir + "exam1/" + fileName).isFile());
        // The host's media info gives the beep 150 ms, so 200 ms of main-looper time lets it
        // complete and the player be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("the player is released after the beep", ShadowMediaPlayer.State.END, host.players.get(0).getState());
    }

    /** A key scanned in key mode, stored in exam1; returns its file name. */
    static String storedKey() throws Exception {
        // This runs a whole key scan on its own host and closes it, releasing the camera, so a
        // later host in the same test opens it afresh.
        ScannerHost host = new ScannerHost("key", "exam1").start();
        host.frame(SHEETS + "key_sheet.png", 0);
        host.close();
        return shadowOf(host.activity).getResultIntent().getStringExtra("fileName");
    }

    @Test
    public void keyModeKeepsScanningWhenSettingsSaySo() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        // The setting is loaded after start yet still honoured: the screen stays open and the
        // scanner status is back at 0, ready for another sheet.
        PasokhActivity.loadSettings("{\"send_back_after_scan\":\"false\"}");
        host.frame(SHEETS + "key_sheet.png", 0);
        assertTrue(host.js.contains("ProcessingSuccess('Scan_Page_Key')"));
        assertFalse(host.activity.isFinishing());
        assertEquals(0, BackgroundScanner.status);
    }

    @Test
    public void scanModeGradesAgainstLoadedKeys() throws Exception {
        String key = storedKey();
        // storedKey left its page in pagesById; clearing it makes the loadKeys call below the only
        // source of keys.
        BackgroundScanner.pagesById.clear();
        ScannerHost host = new ScannerHost("scan", "exam1");
        // The same key file is listed twice. Keys and settings go in before start so that the
        // ScanPasokh call start makes on set_mode('scan') finds keys, since the bridge refuses it
        // with none.
        PasokhActivity.loadKeys("exam1", key + "," + key);
        PasokhActivity.loadSettings("{\"nomrekamel\":20}");
        host.start();
        assertEquals(1, Page.scanMode);
        host.frame(SHEETS + "answer_sheet.png", 0);
        Intent result = shadowOf(host.activity).getResultIntent();
        String nomre = new JSONObject(result.getStringExtra("tashihResult")).getString("nomre");
        // The nomre field of the result JSON is the same string the page is sent in
        // ProcessingSuccess.
        assertTrue(host.js.contains("ProcessingSuccess('" + nomre + "')"));
        assertEquals("15.11", nomre);
        assertTrue(new File(ProcessImage.externalPath(result.getStringExtra("fileName"))).isFile());
    }

    @Test
    public void directModeOpensThePictureUnlessSettingsSayNo() throws Exception {
        String key = storedKey();
        // With no mode extra the screen waits for the page's ScanPasokh call; after a graded scan
        // it opens the saved picture with ACTION_VIEW and stays open.
        ScannerHost host = new ScannerHost(null, null).start();
        PasokhActivity.loadKeys("exam1", key);
        new JsBridge(host.activity).ScanPasokh();
        host.frame(SHEETS + "answer_sheet.png", 0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(new File(view.getData().getPath()).isFile());
        assertFalse(host.activity.isFinishing());

        PasokhActivity.loadSettings("{\"show_scan_image_after_scan\":\"false\"}");
        // The status is reset to 0, the value a fresh screen starts with, so the second frame is
        // scanned; with show_scan_image_after_scan false no viewer is started.
        BackgroundScanner.status = 0;
        host.frame(SHEETS + "answer_sheet.png", 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sheetOfAGroupWithoutKeyFinishesWithItsGroup() throws Exception {
        String key = storedKey();
        ScannerHost host = new ScannerHost("scan", "exam1");
        PasokhActivity.loadKeys("exam1", key);
        host.start();
        // other_group_sheet belongs to a group with no loaded key, and the error code ends with
        // that group, 3.
        host.frame(SHEETS + "other_group_sheet.png", 0);
        assertEquals("E_GROUP_KEY_NOT_FOUND_3", shadowOf(host.activity).getResultIntent().getStringExtra("error_code"));
    }

    @Test
    public void blurredFramesAreSkippedThenTheCameraRefocuses() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        // Five frames blurred by a 9-pixel kernel are dropped without a refocus; the sixth in the
        // run makes the activity request autofocus, and none of them is scanned.
        for (int i = 0; i < 5; i++) {
            host.frame(SHEETS + "key_sheet.png", 9);
            assertFalse(shadowOf(PasokhActivity.camera).hasRequestedAutoFocus());
        }
        host.frame(SHEETS + "key_sheet.png", 9);
        assertTrue(shadowOf(PasokhActivity.camera).hasRequestedAutoFocus());
        assertFalse(host.js.contains("underProcessing()"));
        assertFalse(PasokhActivity.havePasokhKey());
    }

    @Test
    public void theSharpestFrameOfABlurredRunIsTheOneScanned() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        // A lightly blurred key frame (kernel 3) is followed by five heavily blurred empty frames,
        // yet the key gets scanned, so the sharpest frame of the run is the one processed rather
        // than the last.
        host.frame(SHEETS + "key_sheet.png", 3);
        for (int i = 0; i < 5; i++)
            host.frame(SHEETS + "no_sheet.png", 9);
        assertTrue(host.js.contains("ProcessingSuccess('Scan_Page_Key')"));
        assertTrue(PasokhActivity.havePasokhKey());
    }

    @Test
    public void frameWithoutSheetFailsSilentlyAndPreviewGoesOn() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        host.frame(SHEETS + "no_sheet.png", 0);
        assertTrue(host.js.contains("ProcessingFail('silence')"));
        assertTrue(shadowOf(PasokhActivity.camera).isPreviewing());
        assertEquals(0, BackgroundScanner.status);
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void startUpLoadsOpenCvAndTheThemeAndMapsLoaderErrors() throws Exception {
        // Without start(), building the activity alone loads OpenCV (scanState 1), builds the
        // theme and stamps, and writes PasokhTheme.json to external storage.
        ScannerHost host = new ScannerHost("key", "exam1");
        assertEquals(1, PasokhActivity.scanState);
        assertEquals(Page.STATE_READY, PasokhActivity.theme.state);
        assertNotNull(Stamp.trueStamp);
        assertTrue(new File(ProcessImage.externalPath("PasokhTheme.json")).isFile());
        PasokhActivity.theme = null;
        host.activity.loadTheme();
        assertNotNull(PasokhActivity.theme);

        // The two arrays pair by index: each loader status must finish a fresh activity with its
        // error code. MARKET_ERROR and the unknown status 99 both fall into
        // E_OPENCV_LOAD_UNEXPECTED codes.
        int[] statuses = {LoaderCallbackInterface.INIT_FAILED, LoaderCallbackInterface.INSTALL_CANCELED,
                LoaderCallbackInterface.MARKET_ERROR, LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION, 99};
        String[] codes = {"E_OPENCV_LOAD_INIT_FAILED", "E_OPENCV_NOT_FOUND", "E_OPENCV_LOAD_UNEXPECTED_6",
                "E_OPENCV_NOT_SUITABLE", "E_OPENCV_LOAD_UNEXPECTED_1"};
        for (int i = 0; i < statuses.length; i++) {
            PasokhActivity activity = new ScannerHost("key", "exam1").activity;
            new OpenCvLoaderCallback(activity, activity).onManagerConnected(statuses[i]);
            assertEquals(codes[i], shadowOf(activity).getResultIntent().getStringExtra("error_code"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void surfacePicksPreviewSizeAndFocusAndFocusingPausesScans() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        // The host offers 640×480 and 864×1152; the activity must pick the 864-wide size and
        // continuous-video focus.
        Camera.Parameters parameters = PasokhActivity.camera.getParameters();
        assertEquals(ScannerHost.WIDTH, parameters.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());

        // A touch switches to auto focus and requests a focus; frames are not scanned until the
        // focus callback fires.
        host.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadowOf(PasokhActivity.camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, PasokhActivity.camera.getParameters().getFocusMode());
        host.frame(SHEETS + "key_sheet.png", 0);
        assertFalse("no scan while focusing", host.js.contains("underProcessing()"));
        shadowOf(PasokhActivity.camera).invokeAutoFocusCallback(true, PasokhActivity.camera);
        host.frame(SHEETS + "no_sheet.png", 0);
        assertTrue(host.js.contains("underProcessing()"));

        host.js.clear();
        // centerFocus starts another focus. Moving the private focusStartTime 2000 ms into the
        // past, by reflection, makes the next frame treat the focus as timed out and scan it.
        host.activity.centerFocus();
        Field started = PasokhActivity.class.getDeclaredField("focusStartTime");
        started.setAccessible(true);
        started.set(host.activity, System.currentTimeMillis() - 2000);
        host.frame(SHEETS + "no_sheet.png", 0);
        assertTrue("focus timed out", host.js.contains("underProcessing()"));
    }

    @Test
    public void bridgeSwitchesModesAndRefusesSheetsWithoutKey() throws Exception {
        // An empty mode still puts the extras, so the screen starts in no mode. With no pages
        // loaded ScanPasokh is refused, and a call that switches the mode answers false while the
        // same call again answers true.
        JsBridge bridge = new JsBridge(new ScannerHost("", "exam1").activity);
        assertFalse(bridge.CanScanPasokh());
        assertFalse(bridge.ScanPasokh());
        assertFalse(bridge.ScanKey());
        assertEquals(0, Page.scanMode);
        assertTrue(bridge.ScanKey());
        // Any page in pagesById is enough for ScanPasokh to accept.
        BackgroundScanner.pagesById.put(1, new Page());
        assertFalse(bridge.ScanPasokh());
        assertEquals(1, Page.scanMode);
        assertTrue(bridge.ScanPasokh());
    }

    @Test
    public void settingsFallBackToTheirDefaults() {
        // Integer settings accept numeric strings ("3" gives 3) and truncate doubles (2.9 gives
        // 2). A non-numeric or missing value gives the default, and checkSetting compares the
        // stored string.
        PasokhActivity.loadSettings("{\"a\":\"3\",\"b\":2.9,\"c\":\"x\",\"d\":\"false\"}");
        assertEquals(3, (int) PasokhActivity.getIntSetting("a", 7));
        assertEquals(2, (int) PasokhActivity.getIntSetting("b", 7));
        assertEquals(7, (int) PasokhActivity.getIntSetting("c", 7));
        assertEquals(7, (int) PasokhActivity.getIntSetting("missing", 7));
        assertEquals(3.0, PasokhActivity.getDoubleSetting("a", 1.5), 0);
        assertEquals(1.5, PasokhActivity.getDoubleSetting("c", 1.5), 0);
        assertEquals(1.5, PasokhActivity.getDoubleSetting("missing", 1.5), 0);
        assertTrue(PasokhActivity.checkSetting("d", "false"));
        assertFalse(PasokhActivity.checkSetting("missing", "false"));
        PasokhActivity.loadSettings("not json");
        assertTrue("a bad JSON keeps the old settings", PasokhActivity.checkSetting("d", "false"));
    }

    @Test
    public void deleteKeyRemovesItsStoreEntryAndPictures() throws Exception {
        String key = storedKey();
        assertTrue(PasokhActivity.getPicturesFolder().startsWith("/Pictures/PasokhPlus"));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory() + PasokhActivity.getPicturesFolder() + key).isFile());
        // deleteKey must remove the store entry and both image copies that the key scan wrote.
        PasokhActivity.deleteKey("exam1", key);
        assertFalse(new File(PasokhActivity.dataDir + "exam1/" + key).exists());
        assertFalse(new File(ProcessImage.pathFor(key)).exists());
        assertFalse(new File(ProcessImage.externalPath(key)).exists());
    }
}
