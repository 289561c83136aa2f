/*
 * Unit tests pin down the rules the sheet-reading pipeline depends on. They cover how detected
 * quadrilaterals and points are bucketed into row and column grids, and how option squares are
 * split into groups. They also cover when an inked option counts as filled, how an answer is
 * graded against a key, and how corners, scores, contours and morphology behave. Each test builds
 * small synthetic binary Mats with OpenCV and wraps them in ProcessImage, using box and group to
 * place 10x10 option squares. The shared static Option.threshold is changed by one test and
 * restored before it ends.
 */
package ir.ralnotra.pasokhplus.process;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The rules the engine's jobs rest on: grids, the fill threshold, grading states and corner order. */
@RunWith(RobolectricTestRunner.class)
public class ProcessRulesTest {
    /**
     * Mat and Imgproc calls go through native code, so the library must be loaded before the first
     * Mat is built in any test; once per class is enough.
     */
    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left in image coordinates, where y
     * grows downward, so box(10, 0, 10, 10) spans x 10..20 and y 0..10.
     */
    static Quadrilateral box(double x, double y, double w, double h) {
        return new Quadrilateral(new Point2D[]{new Point2D(x, y), new Point2D(x + w, y), new Point2D(x + w, y + h), new Point2D(x, y + h)});
    }

    /** A group of four 10x10 options over a binary image with the given options inked, each to the given percent. */
    static OptionGroup group(int percent, int... inked) {
        // Ten rows by forty columns, all black: room for four 10x10 squares side by side.
        Mat mat = Mat.zeros(10, 40, CvType.CV_8UC1);
        // Each inked option gets percent/10 white rows from its top edge, in square i at x = 10*i.
        // So 60 fills 6 of 10 rows (60%), and integer division turns 55 into 5 rows.
        for (int i : inked)
            mat.submat(new Rect(10 * i, 0, 10, percent / 10)).setTo(new Scalar(255));
        // The boxes line up exactly with the painted squares, one row of four.
        Quadrilateral[][] row = {{box(0, 0, 10, 10), box(10, 0, 10, 10), box(20, 0, 10, 10), box(30, 0, 10, 10)}};
        // Dimension(4, 1) makes all four options a single group, as the split test shows with four
        // columns by one row per group.
        return new OptionGroup(row, new ProcessImage(mat), new Dimension(4, 1));
    }

    @Test
    public void gridsPlaceCellsByRowAndColumnBuckets() {
        // Input is deliberately out of order. With tolerance 20, y 1 and 2 share one row and y 31
        // and 33 the other, while x 8/9 and 51/52 form two columns. The grid therefore comes back
        // row by row, left to right.
        List<Quadrilateral> quads = new ArrayList<>(Arrays.asList(
                box(52, 31, 5, 5), box(9, 33, 5, 5), box(51, 2, 5, 5), box(8, 1, 5, 5)));
        Quadrilateral[][] grid = Quadrilateral.toGrid(quads, 20);
        assertSame(quads.get(3), grid[0][0]);
        assertSame(quads.get(2), grid[0][1]);
        assertSame(quads.get(1), grid[1][0]);
        assertSame(quads.get(0), grid[1][1]);

        // points go in 15-pixel buckets: x 31 and 44 share column 2, so only two columns
        List<Point2D> points = Arrays.asList(new Point2D(44, 100), new Point2D(31, 10), new Point2D(70, 10));
        // Traced: x 31 and 44 both fall in bucket 2 (31/15 and 44/15), x 70 in bucket 4, y 10 in
        // bucket 0 and y 100 in bucket 6. Only occupied buckets become indices, so the grid is 2x2
        // and row 1 has nothing in its second column, hence null.
        Point2D[][] cells = Point2D.toGrid(points);
        assertEquals(2, cells.length);
        assertEquals(2, cells[0].length);
        assertSame(points.get(1), cells[0][0]);
        assertSame(points.get(2), cells[0][1]);
        assertSame(points.get(0), cells[1][0]);
        assertNull(cells[1][1]);

        // answer groups run down a block of four columns, then down the next block
        OptionGroup[] groups = OptionGroup.splitIntoCells(new Quadrilateral[][]{
                {box(0, 0, 1, 1), box(2, 0, 1, 1), box(4, 0, 1, 1), box(6, 0, 1, 1), box(8, 0, 1, 1), box(10, 0, 1, 1), box(12, 0, 1, 1), box(14, 0, 1, 1)},
                {box(0, 2, 1, 1), box(2, 2, 1, 1), box(4, 2, 1, 1), box(6, 2, 1, 1), box(8, 2, 1, 1), box(10, 2, 1, 1), box(12, 2, 1, 1), box(14, 2, 1, 1)}},
                new ProcessImage(Mat.zeros(20, 20, CvType.CV_8UC1)), new Dimension(4, 1));
        assertEquals(4, groups.length);
        // Group 1 starts at the box at y 2 with height 1, centre 2.5; group 2 starts at column 4,
        // x 8, centre 8.5.
        assertEquals(2.5, groups[1].cells[0].center.y, 0);
        assertEquals(8.5, groups[2].cells[0].center.x, 0);
        // columns left over past the last whole group make no group
        assertEquals(1, OptionGroup.splitIntoCells(new Quadrilateral[][]{
                {box(0, 0, 1, 1), box(2, 0, 1, 1), box(4, 0, 1, 1), box(6, 0, 1, 1), box(8, 0, 1, 1), box(10, 0, 1, 1)}},
                new ProcessImage(Mat.zeros(20, 20, CvType.CV_8UC1)), new Dimension(4, 1)).length);
    }

    @Test
    public void optionCountsAsFilledFromTheThresholdUp() {
        // With the threshold at 60, the value restored below, a square filled to 50% leaves no
        // selection (-1). One filled to exactly 60% counts, so the comparison includes equality.
        assertEquals(-1, group(50, 2).firstSelectedIndex());
        assertEquals(2, group(60, 2).firstSelectedIndex());
        // threshold is static and shared by every Option, so the change must be undone in finally
        // or later tests would grade at 40.
        Option.threshold = 40;
        try {
            assertEquals(2, group(50, 2).firstSelectedIndex());
        } finally {
            Option.threshold = 60;
        }
    }

    @Test
    public void gradingStatesFollowTheKey() {
        // key marks option 1; noKey has nothing filled, and grading against it yields not detected
        // whatever the answer.
        OptionGroup key = group(100, 1);
        OptionGroup noKey = group(100);
        assertState(OptionGroup.STATE_NOTDETECTED, group(100, 1), noKey);
        assertState(OptionGroup.STATE_CORRECT, group(100, 1), key);
        assertState(OptionGroup.STATE_WRONG, group(100, 3), key);
        assertState(OptionGroup.STATE_MULTICHOICE, group(100, 1, 3), key);
        assertState(OptionGroup.STATE_NOTCHOSEN, group(100), key);

        // Grading also sets a state on each cell, not only on the group; an option neither in the
        // key nor chosen keeps 0.
        OptionGroup wrong = group(100, 3);
        wrong.updateStates(key);
        assertEquals("key only", 1, wrong.cells[1].state);
        assertEquals("chosen only", 3, wrong.cells[3].state);
        assertEquals(0, wrong.cells[0].state);
    }

    /**
     * Grades answer against key in place, then reads the group state that updateStates left on the
     * answer.
     */
    private static void assertState(int expected, OptionGroup answer, OptionGroup key) {
        answer.updateStates(key);
        assertEquals(expected, answer.state);
    }

    @Test
    public void selectionMaskSwapsSingleThirdAndFourthOptions() {
        // Single choices read as their 1-based position, first 1 through fourth 4. For two
        // choices, options 1 and 3 give 2 + 8 = 10, adding 2 to the power of each index, while
        // options 0 and 1 give 4 rather than 1 + 2.
        assertEquals(1, group(100, 0).selectionMask());
        assertEquals(2, group(100, 1).selectionMask());
        assertEquals(3, group(100, 2).selectionMask());
        assertEquals(4, group(100, 3).selectionMask());
        assertEquals(4, group(100, 0, 1).selectionMask());
        assertEquals(10, group(100, 1, 3).selectionMask());
    }

    @Test
    public void cornersAreOrderedAroundTheAnchorAtIndexOne() {
        Point2D topLeft = new Point2D(0, 0), topRight = new Point2D(100, 0);
        Point2D bottomRight = new Point2D(100, 140), bottomLeft = new Point2D(0, 140);
        // Corners are passed scrambled. After alignment they come back in cyclic order around the
        // rectangle, top-left, top-right, bottom-right, bottom-left, rotated so the anchor sits at
        // index 1.
        Rectangle border = new Rectangle(bottomRight, topLeft, bottomLeft, topRight);
        border.alignCornersTo(topRight);
        assertEquals(Arrays.asList(topLeft, topRight, bottomRight, bottomLeft), Arrays.asList(border.getCorners()));

        // the same sheet upside down: the anchor is now at the bottom left
        border = new Rectangle(topLeft, topRight, bottomRight, bottomLeft);
        // Here the input is already cyclic and only rotates by three places, putting the
        // bottom-left anchor at index 1 with bottom-right before it.
        border.alignCornersTo(bottomLeft);
        assertEquals(Arrays.asList(bottomRight, bottomLeft, topLeft, topRight), Arrays.asList(border.getCorners()));
    }

    @Test
    public void pointsSortByRowThenColumnAndEqualScoresStayDistinct() {
        List<Point2D> points = new ArrayList<>(Arrays.asList(new Point2D(5, 10), new Point2D(9, 0), new Point2D(1, 10)));
        // Natural order compares y first, then x, so (9, 0) leads despite its larger x. The list
        // comparison also needs Point2D to be equal by value, since the expected points are new
        // objects.
        Collections.sort(points);
        assertEquals(Arrays.asList(new Point2D(9, 0), new Point2D(1, 10), new Point2D(5, 10)), points);

        Quadrilateral a = box(0, 0, 5, 5), b = box(9, 0, 5, 5), c = box(0, 9, 5, 5);
        Map<Quadrilateral, Double> scores = new HashMap<>();
        scores.put(a, 80.0);
        scores.put(b, 80.0);
        scores.put(c, 90.0);
        // Sorts keys by descending score, so c (90) comes first.
        ValueComparator<Quadrilateral> byScore = new ValueComparator<>(scores);
        // compare must be 0 only for the same key, and give opposite signs for a and b even though
        // their scores tie. A TreeMap treats compare == 0 as a duplicate key, so a tie reported as
        // 0 would drop a or b and containsKey would miss it.
        assertEquals(0, byScore.compare(a, a));
        assertEquals(-Integer.signum(byScore.compare(a, b)), Integer.signum(byScore.compare(b, a)));
        TreeMap<Quadrilateral, Double> sorted = new TreeMap<>(byScore);
        sorted.putAll(scores);
        assertSame(c, sorted.firstKey());
        assertTrue(sorted.containsKey(a) && sorted.containsKey(b));
    }

    @Test
    public void contoursAreFoundAgainAfterClearingAndMorphologyStaysCentred() {
        Mat mat = Mat.zeros(40, 40, CvType.CV_8UC1);
        Imgproc.circle(mat, new Point(20, 20), 8, new Scalar(255), -1);
        ProcessImage image = new ProcessImage(mat);
        // A filled circle of radius 8 is one blob, so one contour.
        assertEquals(1, image.getContours().size());
        // After clearing, getContours finds the contour again instead of returning an empty list.
        image.clearContours();
        assertEquals(1, image.getContours().size());

        Mat dot = Mat.zeros(9, 9, CvType.CV_8UC1);
        dot.put(4, 4, 255);
        // Dilating one pixel at (4, 4) with size 3 should give a 3x3 block over rows and columns
        // 3-5. Both counts being 9 shows the block is centred on the pixel and nothing lands
        // elsewhere.
        Mat dilated = new ProcessImage(dot).morphology(Imgproc.MORPH_DILATE, 3).mat;
        assertEquals(9, Core.countNonZero(dilated.submat(3, 6, 3, 6)));
        assertEquals(9, Core.countNonZero(dilated));
    }

    @Test
    public void rectangleTestsAnglesAndSideRatio() {
        // the side ratio must stay strictly under the limit: 1.5 fails where 1.45 passes
        assertFalse(box(0, 0, 30, 20).isRectangle(0.4, 1.5));
        // Every corner of these boxes is a right angle, so only the side ratio decides between
        // them.
        assertTrue(box(0, 0, 29, 20).isRectangle(0.4, 1.5));
        // A parallelogram with 45 and 135 degree corners (|cos| about 0.707) and sides 20 and
        // about 28.3, a ratio near 1.41. The ratio is under both limits, so only the first limit
        // decides: the shape fails at 0.7 and passes at 0.8.
        Quadrilateral skewed = new Quadrilateral(new Point2D[]{
                new Point2D(0, 0), new Point2D(20, 0), new Point2D(40, 20), new Point2D(20, 20)});
        assertFalse(skewed.isRectangle(0.7, 2.0));
        assertTrue(skewed.isRectangle(0.8, 3.0));
    }

    @Test
    public void themeCopiesDoNotMoveWhenAScanMovesItsOwn() {
        // The copy must be deep. Moving a copied cell by Edge(5, 7) shifts its centre from (5, 5)
        // to (10, 12) and its window to x 5, while the theme's cell stays at (5, 5).
        OptionGroup theme = group(100, 1);
        OptionGroup copy = theme.copy();
        copy.cells[0].translate(new Edge(5, 7));
        assertEquals(new Point2D(5, 5), theme.cells[0].center);
        assertEquals(new Point2D(10, 12), copy.cells[0].center);
        assertEquals(5, copy.cells[0].getWindow().x);
    }
}
