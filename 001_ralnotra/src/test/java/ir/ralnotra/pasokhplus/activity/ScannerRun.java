package ir.ralnotra.pasokhplus.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start command (see README), not part of the test run: the scanner screen under Robolectric for
 * one sheet photo. Properties: sheet (photo path), mode (key, scan or empty), zipname (the exam's
 * store), keys (store files, comma-separated), settings (JSON), press (ScanKey or ScanPasokh, a
 * button the user presses), storage (the device's storage folder, kept between runs).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerRun {
    @Test
    public void run() throws Exception {
        Path storage = Paths.get(System.getProperty("storage", "target/device")).toAbsolutePath();
        Files.createDirectories(storage);
        long started = System.currentTimeMillis() - 1000;
        ScannerHost.storage(storage);
        String zipName = System.getProperty("zipname", "exam");
        ScannerHost host = new ScannerHost(System.getProperty("mode", ""), zipName);
        if (!System.getProperty("keys", "").isEmpty())
            PasokhActivity.loadKeys(zipName, System.getProperty("keys"));
        PasokhActivity.loadSettings(System.getProperty("settings", "{}"));
        host.start();
        JsBridge bridge = new JsBridge(host.activity);
        if ("ScanKey".equals(System.getProperty("press")))
            bridge.ScanKey();
        else if ("ScanPasokh".equals(System.getProperty("press")))
            bridge.ScanPasokh();
        // frames until the page is told the outcome (blurred frames are skipped by the app)
        for (int i = 0; i < 8 && host.js.stream().noneMatch(js -> js.startsWith("Processing")) && !host.activity.isFinishing(); i++)
            host.frame(System.getProperty("sheet"), 0);

        System.out.println("== finishing: " + host.activity.isFinishing());
        Intent result = shadowOf(host.activity).getResultIntent();
        if (result != null)
            for (String key : result.getExtras().keySet())
                System.out.println("== result " + key + ": " + result.getExtras().get(key));
        for (String js : host.js)
            System.out.println("== page: " + js);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("== started: " + intent);
        try (Stream<Path> files = Files.walk(storage)) {
            files.filter(p -> p.toFile().isFile() && p.toFile().lastModified() >= started)
                    .forEach(p -> System.out.println("== wrote: " + storage.relativize(p)));
        }
    }
}
