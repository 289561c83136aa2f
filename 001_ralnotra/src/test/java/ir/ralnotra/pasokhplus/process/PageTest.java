package ir.ralnotra.pasokhplus.process;

import static org.junit.Assert.*;

import android.content.Context;

import ir.ralnotra.pasokhplus.R;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    static Page theme;

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** The theme as PasokhActivity.loadTheme builds it. */
    static Page theme() throws Exception {
        if (theme == null) {
            Context context = RuntimeEnvironment.getApplication();
            Page.v8Mark = new ProcessImage(Utils.loadResource(context, R.drawable.v8_mark, 0));
            Page.v8Mark3 = new ProcessImage(Utils.loadResource(context, R.drawable.v8_mark3, 0));
            theme = new Page(new ProcessImage(Utils.loadResource(context, R.drawable.v8_col_1mp, 1)));
        }
        return theme;
    }

    static ProcessImage photo(String name) {
        return new ProcessImage(Imgcodecs.imread("src/test/resources/sheets/" + name, Imgcodecs.IMREAD_GRAYSCALE));
    }

    @Test
    public void themeBuildsFromTheColourCodedSheet() throws Exception {
        Page page = theme();
        assertEquals(Page.STATE_READY, page.state);
        assertEquals(4, page.group.cells.length);
        assertEquals(36, page.answerBoxes.length);
        assertEquals(4, page.codeBox.cells.length);
        assertEquals(9, page.picBoxes.size());
    }

    @Test
    public void keySheetIsRead() throws Exception {
        Page.scanMode = 0;
        Page key = new Page(photo("key_sheet.png"), theme(), new HashMap<>(), null);
        assertEquals(Page.STATE_READY, key.state);
        System.out.println(key.results);
    }
}
