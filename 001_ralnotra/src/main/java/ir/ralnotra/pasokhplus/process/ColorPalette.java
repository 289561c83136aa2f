package ir.ralnotra.pasokhplus.process;

import android.graphics.Color;

import org.opencv.core.Scalar;

/**
 * Color constants as OpenCV Scalars.
 */
public final class ColorPalette {

    // --- Base Colors ---
    public static final Scalar black = new Scalar(0, 0, 0);
    /**
     * These Scalars are used in the channel order written, with no swap; only the parseHexColor
     * values below are converted to BGR.
     */
    public static final Scalar gray = new Scalar(127, 127, 127);
    public static final Scalar white = new Scalar(255, 255, 255);
    public static final Scalar red = new Scalar(255, 0, 0);
    public static final Scalar green = new Scalar(0, 255, 0);
    public static final Scalar blue = new Scalar(0, 0, 255);
    public static final Scalar yellow = new Scalar(255, 255, 0);
    public static final Scalar magenta = new Scalar(255, 0, 255);
    public static final Scalar cyan = new Scalar(0, 255, 255);
    public static final Scalar teal = new Scalar(0, 190, 190);
    public static final Scalar springGreen = new Scalar(0, 255, 127);
    public static final Scalar orange = new Scalar(0, 127, 255);
    public static final Scalar nearBlack = new Scalar(30, 30, 30);

    // --- Theme-Specific Colors ---

    // Grays
    public static final Scalar lightGray = parseHexColor("BDBDBD");
    public static final Scalar mediumGray = parseHexColor("757575");
    /**
     * Given directly as channel values rather than parsed from hex, so it is not reordered like
     * its neighbours.
     */
    public static final Scalar crimson = new Scalar(25, 5, 184);

    // Blues
    public static final Scalar lightBlue = parseHexColor("0288D1");
    public static final Scalar darkBlue = parseHexColor("0277BD");

    // Accent Colors
    public static final Scalar errorRed = parseHexColor("d32f2f");
    public static final Scalar amber = parseHexColor("F9A825");
    public static final Scalar successGreen = parseHexColor("4CAF50");

    /**
     * Helper function to convert a hex color string (e.g., "d32f2f") to an OpenCV Scalar color.
     * The standard Android `Color.parseColor` is used to parse the string.
     * The resulting color is then converted from ARGB to BGR format for OpenCV.
     *
     * @param hex The hex code string, with or without the "#" prefix.
     * @return A Scalar color object in BGR format.
     */
    private static Scalar parseHexColor(String hex) {
        // Ensure the string is formatted correctly for Android's color parser.
        if (!hex.startsWith("#")) {
            // Color.parseColor accepts only strings that start with '#', so the prefix is added
            // when it is missing.
            hex = "#" + hex;
        }

        // Use the Android framework's hex parser.
        int color = Color.parseColor(hex);

        // Convert the color from Android's ARGB format to OpenCV's BGR format.
        int blue = Color.blue(color);
        // The channels are read so they can be stored blue-first; the alpha channel is dropped.
        int green = Color.green(color);
        int red = Color.red(color);

        // Return the final color as a Scalar object.
        return new Scalar(blue, green, red);
    }
}
