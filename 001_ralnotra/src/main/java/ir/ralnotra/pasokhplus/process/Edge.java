/*
 * A 2D vector that caches its Euclidean length. The coordinate constructor and scaleInPlace
 * recompute the length, while copies carry the cached value over unchanged.
 */
package ir.ralnotra.pasokhplus.process;

import org.opencv.core.Point;

public final class Edge extends Point2D {
    double length;

    @Override
    public final Point2D copyPoint() {
        return copy();
    }

    @Override
    public final Point2D scaled(double value) {
        Edge copy = copy();
        copy.scaleInPlace(value);
        return copy;
    }

    @Override
    public final Point clone() {
        return copy();
    }

    public Edge() {
        length = 0.0d;
    }

    public Edge(double x, double y) {
        super(x, y);
        updateLength();
    }

    private Edge(double x, double y, double length) {
        super(x, y);
        this.length = length;
    }

    private Edge(Point point) {
        this(point.x, point.y);
    }

    private Edge(Edge value) {
        this(value.x, value.y, value.length);
    }

    public Edge(Point2D point1, Point2D point2) {
        this(point2.minus(point1));
    }

    private Edge copy() {
        return new Edge(this);
    }

    private void updateLength() {
        length = Math.sqrt((x * x) + (y * y));
    }

    /**
     * Divides dot(other) by the product of both cached lengths, so both must be current; a zero
     * length yields an infinite or NaN result.
     */
    public final double cosineWith(Edge other) {
        return dot(other) / (length * other.length);
    }

    @Override
    public final void scaleInPlace(double scale) {
        super.scaleInPlace(scale);
        updateLength();
    }
}
