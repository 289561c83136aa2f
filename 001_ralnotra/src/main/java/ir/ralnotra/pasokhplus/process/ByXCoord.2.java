package ir.ralnotra.pasokhplus.process;

/**
 * Maps a point to the index of its 15-pixel column, truncated toward zero.
 */
final class ByXCoord implements Mapper {
    final int xx;

    ByXCoord() {
        xx = 15;
    }

    @Override
    public final Object map(Object obj) {
        return (int) (((Point2D) obj).x / xx);
    }
}
