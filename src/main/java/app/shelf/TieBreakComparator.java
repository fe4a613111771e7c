/*
 * Comparator that keeps the base entry order and breaks ties by file name descending, since b's
 * name is compared before a's.
 */
package app.shelf;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TieBreakComparator implements Comparator {
    public final EntryComparator base;

    @Override
    public final int compare(Object a, Object b) {
        int diff = base.compare(a, b);
        return diff == 0
                ? ComparisonsKt.compareValues(((FileEntry) b).name, ((FileEntry) a).name)
                : diff;
    }

    public TieBreakComparator(EntryComparator base) {
        this.base = base;
    }
}
