package ir.ralnotra.pasokhplus.process;

/**
 * Maps a quad to its window-x bucket index using integer division, or a point to the index of its
 * 15-pixel column, truncated toward zero.
 */
final class ByXCoord implements Mapper {
    final int divisor;

    ByXCoord(int divisor) {
        this.divisor = divisor;
    }

    ByXCoord() {
        divisor = 15;
    }

    @Override
    public final Object map(Object input) {
        if (input instanceof Point2D) {
            return (int) (((Point2D) input).x / divisor);
        }
        return ((Quadrilateral) input).window.x / divisor;
    }
}
