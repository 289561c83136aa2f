/*
 * Holds the shared result stamps, each a mask image paired with a color. loadStamps builds each
 * static stamp from a drawable resource only while it is still null, so repeated calls reuse the
 * existing stamps. Every stamp except the free-version one is resized to stampSize, 20 by 20 by
 * default.
 */
package ir.ralnotra.pasokhplus.process;

import android.content.Context;

import ir.ralnotra.pasokhplus.R;
import ir.ralnotra.pasokhplus.util.AppLogger;

import org.opencv.core.Scalar;

public final class Stamp {
    public static Stamp trueKeyStamp;
    public static Stamp trueStamp;
    public static Stamp falseStamp;
    public static Stamp notAcceptedStamp;
    public static Stamp freeVersionStamp;
    /**
     * Read only when a stamp is first built, so changing it later does not resize stamps that
     * already exist.
     */
    public static Dimension stampSize = new Dimension(20.0d, 20.0d);

    ProcessImage mask;
    Scalar color;

    public static void loadStamps(Context context) {
        AppLogger.info("Stamp", "LoadingStamps.. size:" + stampSize.height + "," + stampSize.width);
        if (trueStamp == null)
            trueStamp = new Stamp(ColorPalette.green, ProcessImage.fromResource(R.drawable.pasokh_true_mask, context).resize(stampSize));

        if (falseStamp == null)
            falseStamp = new Stamp(ColorPalette.blue, ProcessImage.fromResource(R.drawable.pasokh_false_mask, context).resize(stampSize));

        if (trueKeyStamp == null)
            trueKeyStamp = new Stamp(ColorPalette.green, ProcessImage.fromResource(R.drawable.pasokh_truekey_mask, context).resize(stampSize));

        if (notAcceptedStamp == null)
            notAcceptedStamp = new Stamp(ColorPalette.orange, ProcessImage.fromResource(R.drawable.pasokh_notaccepted_mask, context).resize(stampSize));

        if (freeVersionStamp == null)
            freeVersionStamp = new Stamp(ColorPalette.crimson, ProcessImage.fromResource(R.drawable.free_version, context));

        AppLogger.info("Stamp", "FREE_VERSION Info (avaz shod)");
        // describe logs stampSize even though this mask was not resized to it.
        freeVersionStamp.describe();
        AppLogger.info("Stamp", "Stamps loaded");
    }

    private Stamp(Scalar color, ProcessImage mask) {
        AppLogger.debug("Stamp", "new stamp");
        this.mask = mask;
        this.color = color;
    }

    public final void describe() {
        AppLogger.info("Stamp", "Stamp info size:" + stampSize.height + "," + stampSize.width + ", color:" + color.toString());
        mask.logInfo();
    }
}
