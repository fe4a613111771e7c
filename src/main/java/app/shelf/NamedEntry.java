package app.shelf;

import kotlin.jvm.internal.Intrinsics;

/** Anything listed by name (EntryComparator's default order). */
public class NamedEntry {
    public final String name;

    public NamedEntry(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
    }
}
