package ir.ralnotra.pasokhplus.process;

/**
 * Maps a quad to its window-y bucket index using integer division, or a point to the index of its
 * 15-pixel row, truncated toward zero.
 */
final class ByYCoord implements Mapper {
    final int divisor;

    ByYCoord(int divisor) {
        this.divisor = divisor;
    }

    ByYCoord() {
        divisor = 15;
    }

    @Override
    public final Object map(Object input) {
        if (input instanceof Point2D) {
            return (int) (((Point2D) input).y / divisor);
        }
        return ((Quadrilateral) input).window.y / divisor;
    }
}
