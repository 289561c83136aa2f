package ir.ralnotra.pasokhplus.process;

/**
 * Maps a quad to its window-x bucket index using integer division.
 */
final class ByXCoord implements Mapper {
    final int divisor;

    ByXCoord(int divisor) {
        this.divisor = divisor;
    }

    @Override
    public final Object map(Object input) {
        return ((Quadrilateral) input).window.x / divisor;
    }
}
