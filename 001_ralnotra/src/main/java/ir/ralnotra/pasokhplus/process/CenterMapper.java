/*
 * Maps a Quadrilateral to its own center point, not a copy.
 */
package ir.ralnotra.pasokhplus.process;

final class CenterMapper implements Mapper {
    @Override
    public final Object map(Object input) {
        return ((Quadrilateral) input).center;
    }
}
