/*
 * Adapts the two-argument invoke of a CheckResultHandler into a java.util.Comparator by unboxing
 * its Number result; the handler must hold a Collator and the items must be AppInfo.
 */
package app.shelf;

import java.util.Comparator;

/** Comparator that delegates to the two-argument {@link CheckResultHandler#invoke(Object, Object)}. */
public final class ComparatorAdapter implements Comparator {
    public final CheckResultHandler comparator;
    @Override
    public final int compare(Object first, Object second) {
        return ((Number) comparator.invoke(first, second)).intValue();
    }

    public ComparatorAdapter(CheckResultHandler compareCallback) {
        this.comparator = compareCallback;
    }
}
