/*
 * A Quadrilateral whose rectangle test always reads four corners. Its single-argument constructor
 * shares its parts with the source, while the marker constructor makes a deep copy.
 */
package ir.ralnotra.pasokhplus.process;

public class Rectangle extends Quadrilateral {
    public Rectangle(Quadrilateral other) {
        super(other, (byte) 0);
    }

    public Rectangle(Point2D... cornerPoints) {
        super(cornerPoints);
    }

    public Rectangle(Quadrilateral quad, byte marker) {
        super(quad);
    }

    @Override
    public final void translate(Edge offset) {
        super.translate(offset);
    }

    @Override
    public final boolean isRectangleDefault() {
        return isRectangle(0.7d, 2.0d);
    }

    /**
     * Reads corners 0 to 3 without checking the array length, so corners must hold at least four
     * points; otherwise it applies the same angle and side-ratio rule as the base class.
     */
    @Override
    public final boolean isRectangle(double cosineThreshold, double maxLengthRatio) {
        double minLength = 1.0E9d;
        double maxLength = 0.0d;
        boolean isRectangle = true;
        int i = 0;
        while (isRectangle && i < 4) {
            Edge a = new Edge(corners[i], corners[(i + 1) % 4]);
            isRectangle = Math.abs(a.cosineWith(new Edge(corners[i], corners[(i + 3) % 4]))) < cosineThreshold;
            if (a.length > maxLength) {
                maxLength = a.length;
            }
            if (a.length < minLength) {
                minLength = a.length;
            }
            i++;
        }
        return isRectangle && maxLength / minLength < maxLengthRatio;
    }
}
