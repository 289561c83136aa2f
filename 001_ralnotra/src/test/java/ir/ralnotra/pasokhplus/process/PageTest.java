/*
 * Runs the sheet-reading engine directly, without the activity. theme() builds the layout Page as
 * loadTheme does. scan() sets the static scan mode and reads a photo against that theme and a map
 * of key pages by group code: mode 0 reads a key, mode 1 grades an answer sheet. The tests check
 * detection, grading, drawing, compressed storage and reuse of one theme. theme() also sets Page's
 * static marks and loads the stamps, so each test calls it before scanning.
 */
package ir.ralnotra.pasokhplus.process;

import static org.junit.Assert.*;

import android.content.Context;

import ir.ralnotra.pasokhplus.R;
import ir.ralnotra.pasokhplus.activity.PasokhActivity;
import ir.ralnotra.pasokhplus.util.CompressedFileStore;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine as PasokhActivity.loadTheme and BackgroundScanner join it, on sheets made from the layout. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /** What the test sheets hold: the key's option per question (1 to 30; 31 to 36 are blank). */
    static int keyOption(int question) {
        // For questions 1 to 4 this gives 3, 2, 1, 0, and the pattern then repeats, so each option
        // is keyed somewhere.
        return question * 7 % 4;
    }

    @BeforeClass
    public static void loadOpenCv() {
        // The library is loaded once per class so OpenCV's Java classes can reach their native
        // code in the JVM.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** The theme as PasokhActivity.loadTheme builds it. */
    static Page theme() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The marks are read with flag 0 (grayscale) and the layout with flag 1 (colour), the
        // imread flags that OpenCV's loadResource passes on.
        Page.v8Mark = new ProcessImage(Utils.loadResource(context, R.drawable.v8_mark, 0));
        Page.v8Mark3 = new ProcessImage(Utils.loadResource(context, R.drawable.v8_mark3, 0));
        Stamp.loadStamps(context);
        return new Page(new ProcessImage(Utils.loadResource(context, R.drawable.v8_col_1mp, 1)));
    }

    static ProcessImage photo(String name) {
        return new ProcessImage(Imgcodecs.imread("src/test/resources/sheets/" + name, Imgcodecs.IMREAD_GRAYSCALE));
    }

    static Page scan(String name, Page theme, HashMap<Integer, Page> keys, int mode) {
        // The mode is set before the constructor, which does all the reading.
        Page.scanMode = mode;
        return new Page(photo(name), theme, keys, null);
    }

    static HashMap<Integer, Page> keys(Page key) {
        HashMap<Integer, Page> keys = new HashMap<>();
        // Pages are keyed by group code, the lookup a graded sheet uses to find its key.
        keys.put(key.getGroupCode(), key);
        return keys;
    }

    @Test
    public void themeBuildsFromTheColourCodedSheetAndSurvivesJson() throws Exception {
        Page theme = theme();
        assertEquals(Page.STATE_READY, theme.state);
        assertEquals(4, theme.group.cells.length);
        assertEquals(36, theme.answerBoxes.length);
        assertEquals(4, theme.codeBox.cells.length);
        assertEquals(10, theme.codeBox.cells[0].pasokh.cells.length);
        assertEquals(9, theme.picBoxes.size());
        // border and alamatAreas are private, so field() reads them by reflection.
        assertNotNull(field(theme, "border"));
        assertEquals(18, areas(theme).size());
        // questions run down the first block of columns, then down the next
        assertTrue(theme.answerBoxes[1].cells[0].center.y > theme.answerBoxes[0].cells[0].center.y);
        assertTrue(theme.answerBoxes[18].cells[0].center.x > theme.answerBoxes[17].cells[3].center.x);

        // The theme is saved once without an extension and once with .json; both names must load
        // back through loadFromSd.
        assertTrue(theme.saveAsJson("PasokhThemeBare"));
        assertNotNull("a name without extension loads back", Page.loadFromSd("PasokhThemeBare"));
        assertTrue(theme.saveAsJson("PasokhThemeTest.json"));
        Page loaded = Page.loadFromSd("PasokhThemeTest.json");
        // The round trip is checked on the last cell, the third corner of the last area, a
        // picture-box window and a code-box sample.
        assertEquals(theme.answerBoxes[35].cells[3].center, loaded.answerBoxes[35].cells[3].center);
        assertEquals(areas(theme).get(17).getCorners()[2], areas(loaded).get(17).getCorners()[2]);
        assertEquals(theme.picBoxes.get("nomre").getWindow(), loaded.picBoxes.get("nomre").getWindow());
        assertEquals(theme.codeBox.cells[3].sample.center, loaded.codeBox.cells[3].sample.center);
    }

    @Test
    public void keySheetRecordsItsAnswers() throws Exception {
        Page key = scan("key_sheet.png", theme(), new HashMap<>(), 0);
        assertEquals(Page.STATE_READY, key.state);
        assertEquals(1, key.getGroupCode());
        assertEquals("1", key.results.get("groupcode"));
        assertTrue(key.results.containsKey("davtalabi"));
        assertEquals("30", key.results.get("tedadekol"));
        for (int q = 1; q <= 30; q++) {
            // Worked cases: keyOption(1) is 3, mask 8, expected "4,…"; keyOption(2) is 2, mask 4,
            // expected "3,…"; masks 2 and 1 stay as they are.
            long mask = 1L << keyOption(q);
            // selectionMask swaps a single third option (4) with 3, and a single fourth (8) with 4
            String expected = (mask == 4 ? 3 : mask == 8 ? 4 : mask) + "," + OptionGroup.STATE_SELONLY;
            assertEquals("p_" + q, expected, key.results.get("p_" + q));
        }
        // Questions 31 to 36 are blank on the key, so there is no p_ entry for them.
        assertNull(key.results.get("p_31"));
    }

    @Test
    public void answerSheetIsGradedAgainstTheKeyOfItsGroup() throws Exception {
        Page theme = theme();
        Page key = scan("key_sheet.png", theme, new HashMap<>(), 0);
        PasokhActivity.loadSettings("{\"nomremanfi\":\"0.25\",\"soaletashvighi\":2,\"nomrekamel\":100}");
        Page sheet = scan("answer_sheet.png", theme, keys(key), 1);
        assertEquals(Page.STATE_READY, sheet.state);
        // 24 right, 3 wrong and one with two marks (counted wrong), 2 blank; 30 keyed less 2
        assertEquals("24", sheet.results.get("dorost"));
        assertEquals("4", sheet.results.get("qalat"));
        assertEquals("2", sheet.results.get("khali"));
        assertEquals("28", sheet.results.get("tedadekol"));
        // These values agree with 24/28 and (24 − 4 × 0.25)/28, scaled to 100 and to 20 and
        // rounded to two places: 85.71, 82.14, 17.14 and 16.43.
        assertEquals("85.71", sheet.results.get("nomrekham"));
        assertEquals("82.14", sheet.results.get("nomre"));
        assertEquals("17.14", sheet.results.get("nomrekhamaz20"));
        assertEquals("16.43", sheet.results.get("nomreaz20"));
        assertEquals("1209", sheet.results.get("davtalabi"));
        // Box indexes are the question number minus one: question 1 right, 2 wrong, 4 blank, 6
        // double-marked, 31 without a key.
        assertEquals(OptionGroup.STATE_CORRECT, sheet.answerBoxes[0].state);
        assertEquals(OptionGroup.STATE_WRONG, sheet.answerBoxes[1].state);
        assertEquals(OptionGroup.STATE_NOTCHOSEN, sheet.answerBoxes[3].state);
        assertEquals(OptionGroup.STATE_MULTICHOICE, sheet.answerBoxes[5].state);
        assertEquals(OptionGroup.STATE_NOTDETECTED, sheet.answerBoxes[30].state);

        // A sheet whose group has no entry in keys ends in STATE_MISMATCH with no results.
        Page stranger = scan("other_group_sheet.png", theme, keys(key), 1);
        assertEquals(Page.STATE_MISMATCH, stranger.state);
        assertNull(stranger.results);
        // Settings are static, so they are reset to empty for the tests that follow.
        PasokhActivity.loadSettings("{}");
    }

    @Test
    public void overlayMarksStatesStampsAndResultsAndSavesAsJpeg() throws Exception {
        Page theme = theme();
        Page key = scan("key_sheet.png", theme, new HashMap<>(), 0);
        Page sheet = scan("answer_sheet.png", theme, keys(key), 1);
        // finish runs before draw; draw takes the key page so the keyed options get the green
        // stamp, and leaves a 3-channel image.
        sheet.finish();
        sheet.draw(key);
        Mat drawn = sheet.image.mat;
        assertEquals(3, drawn.channels());
        // question 1 is right: its number on green, the true stamp on the chosen option
        Point2D number = sheet.answerBoxes[0].cells[0].center.plus(new Edge(-36, -10));
        assertColour(ColorPalette.successGreen, drawn, number);
        assertColour(ColorPalette.green, drawn, sheet.answerBoxes[0].cells[keyOption(1)].center);
        // question 2 is wrong: number on red, false stamp on the choice, key stamp on the key's option
        Point2D wrongNumber = sheet.answerBoxes[1].cells[0].center.plus(new Edge(-36, -10));
        assertColour(ColorPalette.errorRed, drawn, wrongNumber);
        // keyOption(2) is 2, so the wrong choice on the sheet is option (2 + 1) % 4 = 3.
        assertColour(ColorPalette.blue, drawn, sheet.answerBoxes[1].cells[(keyOption(2) + 1) % 4].center);
        assertColour(ColorPalette.green, drawn, sheet.answerBoxes[1].cells[keyOption(2)].center);
        // a question without a key gets its number in grey
        assertColour(ColorPalette.mediumGray, drawn, sheet.answerBoxes[30].cells[0].center.plus(new Edge(-36, -10)));
        // the free-version stamp at the centre, shifted as drawFreeVersionStamp says
        assertColour(ColorPalette.crimson, drawn, new Point2D(drawn.width() / 2 + 150, drawn.height() / 2 - 155));
        // the results are written in their boxes: ink appears where the box was blank
        Region box = sheet.picBoxes.get("nomre").getWindow();
        Mat red = new Mat();
        // With equal bounds, inRange counts only pixels that are exactly red; the box needs at
        // least one.
        Core.inRange(drawn.submat(box), ColorPalette.red, ColorPalette.red, red);
        assertTrue(Core.countNonZero(red) > 0);

        String path = ProcessImage.pathFor("overlay.jpg");
        assertTrue(sheet.image.save(path));
        assertEquals(drawn.size(), Imgcodecs.imread(path).size());
    }

    @Test
    public void scannedPageIsStoredCompressedAndLoadsBack() throws Exception {
        Page theme = theme();
        Page key = scan("key_sheet.png", theme, new HashMap<>(), 0);
        CompressedFileStore.setDirectory("exam1");
        // SaveRunnable writes the page to the compressed store set just before. The image is saved
        // separately to pathFor, and the loaded image must match its size.
        new SaveRunnable(null, "key.jpg", key).run();
        key.image.save(ProcessImage.pathFor("key.jpg"));

        // With scanState 1, loadFromZip loads the image as well. With 0 the page comes back
        // without an image, and an unknown name gives null.
        PasokhActivity.scanState = 1;
        Page loaded = Page.loadFromZip("exam1", "key.jpg");
        assertEquals(key.results, loaded.results);
        assertEquals(key.answerBoxes[0].selectionMask(), loaded.answerBoxes[0].selectionMask());
        assertEquals(key.image.mat.size(), loaded.image.mat.size());

        PasokhActivity.scanState = 0;
        assertNull(Page.loadFromZip("exam1", "key.jpg").image);
        assertNull(Page.loadFromZip("exam1", "missing.jpg"));
    }

    @Test
    public void oneThemeReadsSheetAfterSheetAndLargePhotos() throws Exception {
        Page theme = theme();
        // The point is copied before scanning, to show that reading sheets leaves the theme's
        // cells where they were.
        Point2D before = theme.answerBoxes[20].cells[1].center.copyPoint();
        Page key = scan("key_sheet.png", theme, new HashMap<>(), 0);
        Page first = scan("answer_sheet.png", theme, keys(key), 1);
        Page second = scan("answer_sheet.png", theme, keys(key), 1);
        assertEquals(before, theme.answerBoxes[20].cells[1].center);
        assertEquals(first.results, second.results);
        // The large photo has over 1,000,000 pixels, so it goes through the shrinking step.
        assertTrue(photo("answer_sheet_big.png").area() > 1000000);
        Page big = scan("answer_sheet_big.png", theme, keys(key), 1);
        assertEquals(Page.STATE_READY, big.state);
        assertEquals(first.results.get("dorost"), big.results.get("dorost"));
        assertEquals(first.results.get("qalat"), big.results.get("qalat"));
        // a 25 MP photo is shrunk to about 1 MP, not to a 25th of that
        Mat huge = new Mat();
        // Scaling by 5 in each direction multiplies the area by 25. Nearest-neighbour keeps the
        // marks crisp, and the count of right answers must still match the original photo.
        Imgproc.resize(photo("answer_sheet.png").mat, huge, new Size(), 5, 5, Imgproc.INTER_NEAREST);
        Page.scanMode = 1;
        Page fromHuge = new Page(new ProcessImage(huge), theme, keys(key), null);
        assertEquals(Page.STATE_READY, fromHuge.state);
        assertEquals(first.results.get("dorost"), fromHuge.results.get("dorost"));
    }

    @Test
    public void photoWithoutSheetLeavesThePageEmpty() throws Exception {
        Page page = scan("no_sheet.png", theme(), new HashMap<>(), 0);
        assertEquals(Page.STATE_EMPTY, page.state);
        assertNull(page.results);
    }

    private static double[] pixel(Mat mat, Point2D at) {
        // Mat.get takes the row and then the column, so y comes first.
        return mat.get((int) at.y, (int) at.x);
    }

    private static void assertColour(Scalar expected, Mat mat, Point2D at) {
        // Only the first three channels are compared, each within 1.
        assertArrayEquals(Arrays.copyOf(expected.val, 3), pixel(mat, at), 1);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static List<Rectangle> areas(Page page) throws Exception {
        // The cast is unchecked because field() returns alamatAreas as a plain Object.
        return (List<Rectangle>) field(page, "alamatAreas");
    }
}
