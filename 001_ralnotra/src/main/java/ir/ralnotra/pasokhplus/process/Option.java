package ir.ralnotra.pasokhplus.process;

import com.google.gson.annotations.SerializedName;

import ir.ralnotra.pasokhplus.util.AppLogger;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * A single option/choice area on the test sheet.
 * Either filled (student picked this one) or not.
 */
public final class Option extends OptionBase {
    /**
     * Minimum fill percentage (0–100) for a cell to count as filled.
     */
    public static int threshold = 60;
    /**
     * Log tag shared by all options.
     */
    private static String tag = "Gozineh";

    /** Mark state against the key: 0 none, 1 key only, 2 key and this, 3 this only. */
    @SerializedName("s")
    int state = 0;

    /** Fill percentage 0–100 of the cell's pixels. */
    @SerializedName("f")
    private int percent = 0;
    /** 1 if the cell counts as filled at the current threshold, else 0. */
    @SerializedName("ch")
    private int filled = 0;

    @Override
    public final Object clone() {
        return copyOption();
    }

    @Override
    public final OptionBase copy() {
        return copyOption();
    }

    private Option(Quadrilateral contour) {
        super(contour);
    }

    public Option(Quadrilateral contour, ProcessImage source) {
        super(contour, source);
        // The fill is computed only after the superclass constructor has set the cell image.
        recomputeFill();
    }

    public final Option copyOption() {
        if (this.getCorners() == null) {
            AppLogger.error(tag,"this.getGoosh()==null");
        }
        return new Option(this);
    }

    @Override
    public final void refresh(Edge window,ProcessImage src) {
        super.refresh(window,src);
        recomputeFill();
    }

    private void recomputeFill() {
        Mat mat = image.mat;
        // Counts only channel 0 and assumes a binary 0/255 image. For example, 70 white pixels out
        // of 100 gives 70*255*100/255/100 = 70.
        percent = (int)(Core.sumElems(mat).val[0] * 100 / 255 / mat.size().area());
        // threshold is static and read only here, so changing it affects only fills computed
        // afterwards.
        filled = percent >= threshold ? 1 : 0;
    }

    public final boolean isFilled() {
        return filled == 1;
    }
}
