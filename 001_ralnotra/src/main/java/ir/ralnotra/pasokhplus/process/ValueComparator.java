package ir.ralnotra.pasokhplus.process;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders keys by descending score; keys with equal scores are ordered by identity hash, so only a
 * key compared with itself gives 0.
 */
final class ValueComparator<T> implements Comparator<T> {
    Map<T, Double> scores;

    public ValueComparator(Map<T, Double> scores) {
        this.scores = scores;
    }

    @Override
    public final int compare(T item1, T item2) {
        // A key missing from the map unboxes null and throws a NullPointerException.
        int order = Double.compare(scores.get(item2), scores.get(item1));
        if (order != 0)
            return order;

        return Integer.compare(System.identityHashCode(item1), System.identityHashCode(item2));
    }
}
