/*
 * Extends the OpenCV point with arithmetic, ordering and conversion to and from OpenCV matrices.
 * add, divideInPlace and scaleInPlace change the point itself, while plus, minus, scaled and
 * divided work on a copy and leave the receiver unchanged. toGrid sorts points into a row and
 * column grid by bucketing their coordinates.
 */
package ir.ralnotra.pasokhplus.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

/**
 * An extended Point class with more fields/methods
 */
public class Point2D extends Point implements Comparable<Point2D> {

    /**
     * Returns a Point2D copy, so the clone keeps this class's equals and compareTo.
     */
    @Override
    public Point clone() {
        return this.copyPoint();
    }

    /**
     * Orders by y, and points with equal y by x, so only equal points compare as 0.
     */
    @Override
    public int compareTo(Point2D point2) {
        if (this.equals(point2)) {
            return 0;
        }
        if (this.y != point2.y) {
            return Double.compare(this.y, point2.y);
        }
        else {
            return Double.compare(this.x, point2.x);
        }
    }

    public Point2D() {
    }

    public Point2D(double x, double y) {
        super(x, y);
    }

    private Point2D(Point point) {
        this(point.x, point.y);
    }

    public Point2D copyPoint() {
        return new Point2D(this);
    }

    public final void add(Point a) {
        x += a.x;
        y += a.y;
    }

    /**
     * Follows double arithmetic: dividing by zero gives infinite or NaN coordinates instead of
     * throwing.
     */
    public void divideInPlace(double a) {
        x /= a;
        y /= a;
    }

    public final Point2D plus(Point a) {
        Point2D res = copyPoint();
        res.add(a);
        return res;
    }

    public final Point2D minus(Point a) {
        Point2D res = copyPoint();
        res.x -= a.x;
        res.y -= a.y;
        return res;
    }

    public void scaleInPlace(double a) {
        x *= a;
        y *= a;
    }

    public Point2D scaled(double a) {
        Point2D res = copyPoint();
        res.scaleInPlace(a);
        return res;
    }

    public Point2D divided(double a) {
        Point2D res = copyPoint();
        res.divideInPlace(a);
        return res;
    }

    private double distanceTo(Point p) {
        double dx = x - p.x;
        double dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Reads channels 0 and 1 of the first element as x and y.
     */
    public Point2D(Mat point) {
        this(point.get(0, 0)[0], point.get(0, 0)[1]);
    }

    /**
     * Sums into a new point and divides by the count; an empty array gives 0/0, so both
     * coordinates are NaN.
     */
    public static Point2D average(Point2D[] ps) {
        Point2D res = new Point2D();
        for (Point2D p : ps) {
            res.add(p);
        }
        return res.divided(ps.length);
    }

    public final double angleTo(Point2D other) {
        Point2D diff = other.minus(this);
        return Math.atan2(diff.y, diff.x);
    }

    /**
     * The result always has four rows of x and y floats; rows past the array's length are not
     * written.
     */
    public static Mat toMat(Point2D[] cs) {
        Mat out = new Mat(4, 2, CvType.CV_32FC1);
        for (int i = 0; i < cs.length; i++) {
            out.put(i, 0, cs[i].x);
            out.put(i, 1, cs[i].y);
        }
        return out;
    }




    /**
     * The list must not be empty, because element 0 is read first; on equal distances the earlier
     * point is kept.
     */
    public final Point2D nearest(List<Point2D> list) {
        Point2D nearestPoint = list.get(0);
        double dist = distanceTo(nearestPoint);
        for (int i = 1; i < list.size(); i++) {
            Point2D p = list.get(i);
            double thisDist = distanceTo(p);
            if (thisDist < dist) {
                dist = thisDist;
                nearestPoint = p;
            }
        }
        return nearestPoint;
    }

    private static <T> List<T> mapAll(Point2D[] points, Mapper<Point2D, T> mapper) {
        List<T> r = new ArrayList<T>();
        for (Point2D p : points) {
            r.add(mapper.map(p));
        }
        return r;
    }

    private static <T> List<T> mapAll(List<Point2D> points, Mapper<Point2D, T> mapper) {
        List<T> r = new ArrayList<T>();
        for (Point2D p : points) {
            r.add(mapper.map(p));
        }
        return r;
    }

    public static List<Double> xValues(Point2D[] corners) {
        return mapAll(corners, new XValue());
    }

    public static List<Double> yValues(Point2D[] corners) {
        return mapAll(corners, new YValue());
    }


    /**
     * Each point's cell comes from the index of (int) x / 15 and (int) y / 15 in the sorted
     * distinct values, so the mappers must produce the same buckets. Example: (20,40), (50,40) and
     * (20,70) give x buckets 1 and 3 and y buckets 2 and 4, so the grid is 2x2 and cell [1][1]
     * stays null.
     */
    public static Point2D[][] toGrid(List<Point2D> points) {
        List<Integer> xs = mapAll(points, new ByXCoord());
        List<Integer> ys = mapAll(points, new ByYCoord());
        Collections.sort(xs);
        Collections.sort(ys);
        // After sorting, equal values sit next to each other, so removing a repeat and stepping
        // back one place leaves only distinct values.
        for(int i=1;i<xs.size();i++){
            if(xs.get(i-1).equals(xs.get(i))){
                xs.remove(i);
                i--;
            }
        }
        for(int i=1;i<ys.size();i++){
            if(ys.get(i-1).equals(ys.get(i))){
                ys.remove(i);
                i--;
            }
        }
        // Cells with no point stay null, and when two points share a cell the later one in the
        // list wins.
        Point2D[][] grid = new Point2D[ys.size()][xs.size()];
        for (Point2D p : points) {
            int x = (int) p.x / 15;
            int y = (int) p.y / 15;
            int x2 = xs.indexOf(x);
            int y2 = ys.indexOf(y);
            grid[y2][x2] = p;
        }
        return grid;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a Point2D never equals a plain Point, and coordinates
        // are compared as exact doubles.
        if (!getClass().equals(o.getClass())) return false;
        Point p = (Point2D) o;
        return p.x == this.x && p.y == this.y;
    }

    @Override
    public int hashCode() {
        // Example: x 2.5 and y 3.7 give (int) 3.7 = 3, times 10000 is 30000, plus 2.5 is 30002.5,
        // which truncates to 30002.
        return (int) ((int) ((int) y % 1E9) * 10000.0 + x);
    }

    /**
     * Reads every coordinate in one get call into a float array, then pairs the values as x and y;
     * an empty matrix gives an empty array.
     */
    public static Point2D[] fromMat(MatOfPoint2f m) {
        int size = (int) m.total();
        Point2D[] ps = new Point2D[size];
        if (size == 0) {
            return ps;
        }
        float[] ds = new float[size * 2];
        m.get(0, 0, ds);
        for (int i = 0; i < size; i++) {
            ps[i] = new Point2D(ds[2 * i], ds[2 * i + 1]);
        }
        return ps;
    }
}
