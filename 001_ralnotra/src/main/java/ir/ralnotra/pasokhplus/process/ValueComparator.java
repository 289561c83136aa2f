package ir.ralnotra.pasokhplus.process;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders keys by descending score; it never returns 0, so equal scores break the Comparator
 * contract and it must not be used with TreeMap lookups.
 */
final class ValueComparator<T> implements Comparator<T> {
    Map<T, Double> mapValues;

    public ValueComparator(Map<T, Double> scores) {
        mapValues = scores;
    }

    @Override
    public final int compare(Object item1, Object item2) {
        // A key missing from the map unboxes null and throws a NullPointerException.
        if (mapValues.get(item1) >= mapValues.get(item2))
            return -1;

        return 1;
    }
}
