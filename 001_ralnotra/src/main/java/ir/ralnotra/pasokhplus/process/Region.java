/*
 * An OpenCV Rect whose double constructor truncates each value to int, and whose clone returns a
 * Region copy instead of a plain Rect.
 */
package ir.ralnotra.pasokhplus.process;

import org.opencv.core.Rect;

public final class Region extends Rect {

    public Region() {
    }

    private Region(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public Region(double x, double y, double w, double h) {
        super((int) x, (int) y, (int) w, (int) h);
    }

    private Region(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    @Override
    public final Region clone() {
        return new Region(this);
    }

}
