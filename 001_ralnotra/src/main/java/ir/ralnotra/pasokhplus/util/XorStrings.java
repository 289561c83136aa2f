package ir.ralnotra.pasokhplus.util;

/**
 * Holds a string constant rebuilt at runtime from XOR-encoded values.
 */
public final class XorStrings {

    /**
     * Decodes {@code length} values by XOR-ing each one with its position.
     */
    private static String xorDecrypt(int[] encoded, int length) {
        // Each output char is encoded[i] XOR i; for example 76 at position 1 gives 77.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encoded[i] ^ i);
        }
        return new String(chars);
    }

    /**
     * The length given must not exceed the array size, or decoding throws.
     */
    public static final String xorDecoded = xorDecrypt(new int[]{
         89,  76, 110, 101, 113,  72, 107,  75,
        125,  92, 107,  50, 103,  96,  92, 107,
        104, 117,  71,  71,  83,  97,  65, 103,
        113,  84, 109,  38
    }, 28);
}
