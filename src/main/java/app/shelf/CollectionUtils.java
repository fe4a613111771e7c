package app.shelf;

import kotlin.collections.CollectionsKt;

import java.text.Collator;
import java.util.List;

public abstract class CollectionUtils {
    /** The apps by label in the device's collation, then by package name. */
    public static List<AppInfo> sorted(List<AppInfo> apps) {
        return CollectionsKt.sortedWith(apps, new ComparatorAdapter(new CheckResultHandler(Collator.getInstance())));
    }
}
