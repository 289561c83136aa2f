/*
 * Keeps a rectangle from its corners together with a crop of a ProcessImage covering that
 * rectangle's window. Copies made with copy, clone or copyAll keep the geometry but not the image,
 * so refresh must be called with an image before a copy has pixels again.
 */
package ir.ralnotra.pasokhplus.process;

import java.util.HashMap;
import java.util.Map;

public class OptionBase extends Rectangle {

    /**
     * Log tag used by every DebugLog call in this class.
     */
    private static String tag = "PicBox";

    /**
     * Marked transient so serialisation skips the pixel data and only the geometry is written.
     */
    transient ProcessImage image;

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * The image must be non-null; the crop uses the window that the Rectangle constructor computes
     * from the corners.
     */
    public OptionBase(final Quadrilateral corners, final ProcessImage image) {
        super(corners);
        DebugLog.log(tag,"inside PicBox 001");
        image.logInfo();
        this.image = image.crop(getWindow());
        String str = "Submat report:" + this.image;
        DebugLog.log(tag,str);


    }

    /**
     * copy passes the current box here, so copies share its geometry but start with a null image.
     */
    public OptionBase(final Quadrilateral corners) {
        super(corners, (byte) 0);

        // clone constructor
        DebugLog.log(tag,"Super Cloned");
        this.image = null;
    }

    public OptionBase copy() {
        // self copy (clone)
        DebugLog.log(tag,"Self Clone");
        return new OptionBase(this);
    }

    /**
     * Returns a new map with the same keys, each mapped to a copy of its box with no image; an
     * empty map gives an empty map.
     */
    public static HashMap<String, OptionBase> copyAll(HashMap<String, OptionBase> active) {
        // static copy method (clone)
        DebugLog.log(tag,"Static Clone");
        HashMap<String, OptionBase> newList = new HashMap<String, OptionBase>();
        for (Map.Entry<String, OptionBase> entry : active.entrySet()) {
            DebugLog.log(tag, "Clone Loop 1");
            OptionBase box = entry.getValue();
            DebugLog.log(tag, "Clone Loop 2");
            OptionBase newBox = box.copy();
            DebugLog.log(tag, "Clone Loop 3");
            newList.put(entry.getKey(), newBox);
            DebugLog.log(tag, "Clone Loop 4");
        }
        return newList;
    }

    /**
     * The translation must come before the crop, because the window is read after the rectangle
     * has moved.
     */
    public void refresh(final Edge top, final ProcessImage bw) {
        super.translate(top);
        this.image = bw.crop(getWindow());
    }
}
