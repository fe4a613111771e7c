/*
 * Orders several record types, with order choosing both the argument type expected and the sort
 * key. Most cases sort newest or largest first because the right argument is passed to
 * compareValues first. Case 1 and the default name ordering sort ascending, and Kotlin's
 * compareValues places null before any non-null value.
 */
package app.shelf;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;


import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class EntryComparator
implements Comparator {
    public final int order;

    public EntryComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.order) {
            default: {
                String name = ((NamedEntry)left).name;
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps case folding the same whatever the device locale, so "Item"
                // and "item" compare equal everywhere.
                String leftName = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(leftName, "toLowerCase(...)");
                String rightName = ((NamedEntry)right).name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(rightName, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftName, rightName);
            }
            case 4: {
                // first throws NoSuchElementException when a listing has no entries, so every
                // listing compared here needs at least one.
                return ComparisonsKt.compareValues(((FileEntry)CollectionsKt.first(((DirectoryListing)right).entries)).modified, ((FileEntry)CollectionsKt.first(((DirectoryListing)left).entries)).modified);
            }
            case 3: {
                // Example: with left value 7 and right value 3, compareValues(3, 7) is negative,
                // so the larger count sorts first. Cases 2 and 3 are identical.
                return ComparisonsKt.compareValues((Integer)((Map.Entry)right).getValue(), (Integer)((Map.Entry)left).getValue());
            }
            case 2: {
                return ComparisonsKt.compareValues((Integer)((Map.Entry)right).getValue(), (Integer)((Map.Entry)left).getValue());
            }
            case 1: {
                return ComparisonsKt.compareValues(((Snapshot)left).created, ((Snapshot)right).created);
            }
            case 0: {
                return ComparisonsKt.compareValues(((HistoryEvent)right).time, ((HistoryEvent)left).time);
            }
            case 5: {
                return ComparisonsKt.compareValues(((FileEntry)right).modified, ((FileEntry)left).modified);
            }
        }
    }
}
