package ir.ralnotra.pasokhplus.process;

/**
 * Maps a point to the index of its 15-pixel row, truncated toward zero.
 */
final class ByYCoord implements Mapper {
    final int yy;

    ByYCoord() {
        yy = 15;
    }

    @Override
    public final Object map(Object obj) {
        return (int) (((Point2D) obj).y / yy);
    }
}
