/*
 * An OpenCV Size whose clone returns a new Dimension with the same width and height, instead of a
 * plain Size.
 */
package ir.ralnotra.pasokhplus.process;

import org.opencv.core.Size;

public final class Dimension extends Size {
    @Override
    public final Size clone() {
        return copy();
    }

    public Dimension() {
    }

    public Dimension(double width, double height) {
        super(width, height);
    }

    public Dimension(Size value) {
        this(value.width, value.height);
    }

    private Dimension copy() {
        return new Dimension(this);
    }
}
