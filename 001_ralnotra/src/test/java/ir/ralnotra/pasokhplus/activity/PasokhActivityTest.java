package ir.ralnotra.pasokhplus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ir.ralnotra.pasokhplus.process.Page;
import ir.ralnotra.pasokhplus.process.ProcessImage;

import java.io.File;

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
        ScannerHost.storage(storage.getRoot().toPath());
    }

    @Test
    public void keyModeReadsTheKeyAndReturnsIt() throws Exception {
        ScannerHost host = new ScannerHost("key", "exam1").start();
        assertTrue(host.js.contains("set_mode('key');"));
        assertEquals(0, Page.scanMode);
        assertFalse(PasokhActivity.havePasokhKey());
        host.frame(SHEETS + "key_sheet.png", 0);

        assertTrue(PasokhActivity.havePasokhKey());
        assertTrue(host.js.contains("underProcessing()"));
        assertTrue(host.js.contains("ProcessingSuccess('Scan_Page_Key')"));
        assertEquals(1, host.beeps.size());
        assertTrue(host.activity.isFinishing());
        Intent result = shadowOf(host.activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
        String fileName = result.getStringExtra("fileName");
        assertTrue(result.getStringExtra("tashihResult").contains("\"groupcode\":\"1\""));
        assertTrue(new File(ProcessImage.pathFor(fileName)).isFile());
        assertTrue(new File(ProcessImage.externalPath(fileName)).isFile());
        assertTrue(new File(PasokhActivity.dataDir + "exam1/" + fileName).isFile());
    }
}
