/*
 * Mapper that returns a Point2D's y as a boxed Double; yValues uses it.
 */
package ir.ralnotra.pasokhplus.process;

final class YValue implements Mapper {
    @Override
    public final Object map(Object obj) {
        return ((Point2D) obj).y;
    }
}
