/*
 * Models a four-sided shape from a scan, built either from an OpenCV contour or from given corner
 * points. A contour is simplified with approxPolyDP at tolerance 4 and measured for area.
 * setCorners derives the center and the axis-aligned bounding window together with the corners,
 * and a contour-built instance has none of them until computeCorners runs. Static helpers fill in
 * missing corners, then arrange quads into a row and column grid or list their centers.
 */
package ir.ralnotra.pasokhplus.process;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.imgproc.Imgproc;

import ir.ralnotra.pasokhplus.util.AppLogger;

public class Quadrilateral {
    transient protected MatOfPoint2f approxContour = null;

    @SerializedName("g")
    protected Point2D[] corners = null;

    private transient MatOfPoint contour = null;

    @SerializedName("c")
    Point2D center;

    @SerializedName("w")
    Region window;

    @SerializedName("a")
    double area;

    /**
     * Deep copy of corners, center and window; a null corner is logged and left null, and
     * other.center must not be null. Neither contour field is carried over.
     */
    public Quadrilateral(Quadrilateral other) {
        corners = new Point2D[other.corners.length];
        for (int i = 0; i < corners.length; i++) {
            if (other.corners[i] == null) {
                AppLogger.error("process.ChandZelli", "CZ Goosh is NULL ! :| ");
            } else {
                corners[i] = other.corners[i].copyPoint();
            }
        }
        center = other.center.copyPoint();
        window = other.window.clone();
        area = other.area;
    }

    /**
     * Shares the corner array, center, window and contour with other, so changes made through
     * either instance show in both; marker only selects this overload.
     */
    public Quadrilateral(Quadrilateral other, byte marker) {
        corners = other.corners;
        center = other.center;
        window = other.window;
        contour = other.contour;
        area = other.area;
    }

    private Quadrilateral(MatOfPoint contour, byte marker) {
        this.contour = contour;
        approxContour = new MatOfPoint2f();
        Imgproc.approxPolyDP(new MatOfPoint2f(contour.toArray()), approxContour, 4.0d, true);
        area = Imgproc.contourArea(contour);
    }

    public Quadrilateral(Point2D[] corners) {
        setCorners(corners);
    }

    public Quadrilateral(MatOfPoint contour) {
        this(contour, (byte) 0);
    }

    // Orders the corners by angle around the center, then rotates them so the anchor lands at index 1.
    public final void alignCornersTo(Point2D anchor) {
        // 999 marks the anchor as not found; the anchor is matched by reference, not by equal
        // coordinates.
        int shiftNeeded = 999;
        TreeMap<Double, Point2D> orderedMap = new TreeMap<>();
        for (Point2D corner : corners) {
            // Each key is (angle + 2.5π) mod 2π, which moves the start of the ordering by a
            // quarter turn and stays nonnegative for angles above -2.5π. Corners with equal keys
            // collapse into one map entry, so their keys must differ.
            orderedMap.put((corner.angleTo(center) + Math.PI * 2.5) % (Math.PI * 2), corner);
        }

        Point2D[] orderedArray = orderedMap.values().toArray(new Point2D[orderedMap.size()]);

        int cornerCount = orderedArray.length;
        for (int i = 0; i < cornerCount; i++) {
            if (orderedArray[i] == anchor) {
                // Example with four corners: an anchor at index 3 gives shiftNeeded -2, so
                // corners[1] takes orderedArray[(1 + 2 + 4) % 4], which is index 3.
                shiftNeeded = 1 - i;
                break;
            }
        }

        if (shiftNeeded == 999) {
            AppLogger.error("process.ChandZelli", "Mark3 Point not found in goosh !");
        }

        for (int i = 0; i < cornerCount; i++) {
            corners[i] = orderedArray[((i - shiftNeeded) + cornerCount) % cornerCount];
        }
        AppLogger.info("process.ChandZelli", "tmpgoosh goosh = " + Arrays.toString(orderedArray));
        AppLogger.info("process.ChandZelli", "shift_needed goosh = " + shiftNeeded);
        AppLogger.info("process.ChandZelli", "shifted goosh = " + Arrays.toString(corners));
    }

    public static Quadrilateral[][] toGrid(List<Quadrilateral> quadList) {
        return toGrid(quadList, 11);
    }

    // Buckets the windows' positions by the tolerance and places each quad in a row/column grid.
    public static Quadrilateral[][] toGrid(List<Quadrilateral> quadList, int tolerance) {
        // Bucketing reads each window, so contour-built quads get their corners computed first;
        // this changes the quads in the list.
        for (Quadrilateral quad : quadList) {
            if (quad.corners == null) {
                quad.computeCorners();
            }
        }
        List<Integer> xValues = mapWith(quadList, new ByXCoord(tolerance));
        List<Integer> yValues = mapWith(quadList, new ByYCoord(tolerance));
        Collections.sort(xValues);
        Collections.sort(yValues);
        // Removing adjacent duplicates from the sorted list leaves each bucket index once, in
        // ascending order; i-- checks the same position again after a removal.
        for (int i = 1; i < xValues.size(); i++) {
            if (xValues.get(i - 1).equals(xValues.get(i))) {
                xValues.remove(i);
                i--;
            }
        }
        for (int j = 1; j < yValues.size(); j++) {
            if (yValues.get(j - 1).equals(yValues.get(j))) {
                yValues.remove(j);
                j--;
            }
        }
        // Example with tolerance 11: window x values 5, 8 and 30 give buckets 0, 0 and 2, so there
        // are two columns. Quads in the same row and column bucket overwrite each other, and cells
        // with no quad stay null.
        Quadrilateral[][] grid = new Quadrilateral[yValues.size()][xValues.size()];
        for (Quadrilateral quad : quadList) {
            // Uses the same division as ByXCoord and ByYCoord with the same tolerance, so each
            // indexOf finds its bucket.
            int x = quad.window.x / tolerance;
            int y = quad.window.y / tolerance;
            grid[yValues.indexOf(y)][xValues.indexOf(x)] = quad;
        }
        return grid;
    }

    public void translate(Edge offset) {
        for (int i = 0; i < corners.length; i++) {
            corners[i].add(offset);
        }
        center.add(offset);
        window.x = (int) (window.x + offset.x);
        window.y = (int) (window.y + offset.y);
    }

    public final boolean containsPoint(Point2D point) {
        // The bounds are inclusive, so a point on the window's edge counts as inside.
        return window.x <= point.x && point.x <= window.x + window.width && window.y <= point.y && point.y <= window.y + window.height;
    }

    public final void computeCorners() {
        setCorners(Point2D.fromMat(approxContour));
    }

    private void setCorners(Point2D[] cornerPoints) {
        corners = cornerPoints;
        center = Point2D.average(corners);
        // The window spans the smallest to the largest corner x and y: corners (2,3), (10,1),
        // (9,8) and (1,7) give x 1, y 1, width 9 and height 7.
        List<Double> xValues = Point2D.xValues(corners);
        List<Double> yValues = Point2D.yValues(corners);
        Collections.sort(xValues);
        Collections.sort(yValues);
        Point2D topLeft = new Point2D(xValues.get(0), yValues.get(0));
        Point2D bottomRight = new Point2D(xValues.get(xValues.size() - 1), yValues.get(yValues.size() - 1));
        window = new Region(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
    }

    public final Region getWindow() {
        if (window == null) {
            AppLogger.error("process.ChandZelli", "NULL Window");
        }
        return window;
    }

    public final Point2D[] getCorners() {
        return corners;
    }

    public final MatOfPoint2f getApproxContour() {
        return approxContour;
    }

    public final long getContourSize() {
        return approxContour.total();
    }

    /**
     * A corner passes when the edges to its next and previous corners have |cosine| below 0.7, an
     * angle between about 45.6 and 134.4 degrees. The loop stops at the first failing corner, and
     * any corner count other than four fails at once.
     */
    public final boolean isRect() {
        boolean isRectangle = true;
        if (corners.length != 4) {
            isRectangle = false;
        }
        int i = 0;
        while (isRectangle && i < 4) {
            Edge a1 = new Edge(corners[i], corners[(i + 1) % 4]);
            Edge a2 = new Edge(corners[i], corners[(i + 3) % 4]);
            isRectangle = Math.abs(a1.cosineWith(a2)) < 0.7d;
            i++;
        }
        return isRectangle;
    }

    public boolean isRectangleDefault() {
        return isRectangle(0.7d, 2.0d);
    }

    /**
     * Also tests the edge from each corner to the next: the longest over the shortest must be
     * under maxLengthRatio, so sides 10 and 25 give 2.5 and fail the default of 2.
     */
    public boolean isRectangle(double cosineThreshold, double maxLengthRatio) {
        boolean isRectangle = true;
        double maxLength = 0.0d;
        double minLength = 1.0E9d;
        if (corners.length != 4) {
            isRectangle = false;
        } else {
            for (int i = 0; isRectangle && i < 4; i++) {
                Edge a1 = new Edge(corners[i], corners[(i + 1) % 4]);
                Edge a2 = new Edge(corners[i], corners[(i + 3) % 4]);
                isRectangle = Math.abs(a1.cosineWith(a2)) < cosineThreshold;
                if (a1.length > maxLength) {
                    maxLength = a1.length;
                }
                if (a1.length < minLength) {
                    minLength = a1.length;
                }
            }
            if (isRectangle) {
                if (!(maxLength / minLength < maxLengthRatio)) {
                    isRectangle = false;
                }
            }
        }
        return isRectangle;
    }

    public static List<Point2D> toCenters(List<Quadrilateral> quadList) {
        for (Quadrilateral quad : quadList) {
            if (quad.corners == null) {
                quad.computeCorners();
            }
        }
        return mapWith(quadList, new CenterMapper());
    }

    private static <T> List<T> mapWith(Collection<Quadrilateral> collection, Mapper<Quadrilateral, T> mapper) {
        List<T> resultList = new ArrayList<>();
        for (Quadrilateral quad : collection) {
            resultList.add(mapper.map(quad));
        }
        return resultList;
    }
}
