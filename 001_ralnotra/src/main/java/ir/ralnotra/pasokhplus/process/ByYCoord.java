package ir.ralnotra.pasokhplus.process;

/**
 * Maps a quad to its window-y bucket index using integer division.
 */
final class ByYCoord implements Mapper {
    final int divisor;

    ByYCoord(int divisor) {
        this.divisor = divisor;
    }

    @Override
    public final Object map(Object input) {
        return ((Quadrilateral) input).window.y / divisor;
    }
}
