/*
 * Mapper that returns a Point2D's x as a boxed Double; xValues uses it.
 */
package ir.ralnotra.pasokhplus.process;

final class XValue implements Mapper {
    @Override
    public final Object map(Object obj) {
        return ((Point2D) obj).x;
    }
}
