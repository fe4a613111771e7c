/*
 * Value record pairing an update time, a list of links and a note, with equality and hashing over
 * all three fields.
 */
package app.shelf;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LinkEntry {
    public final long updated;
    public final List links;
    public final String note;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LinkEntry)) {
            return false;
        }
        LinkEntry entry = (LinkEntry) other;
        if (updated != entry.updated) {
            return false;
        }
        // Lists compare element by element in order under the List equals contract, so the same
        // links in another order differ.
        if (!Intrinsics.areEqual(links, entry.links)) {
            return false;
        }
        if (!Intrinsics.areEqual(note, entry.note)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = Long.hashCode(updated) * 31;
        int hashCode2 = (links.hashCode() + hashCode) * 31;
        return note.hashCode() + hashCode2;
    }

    public final String toString() {
        return "LinkEntry(updated=" + updated + ", links=" + links + ", note=" + note + ")";
    }

    /**
     * Only note is checked for null; links is stored without a check or copy.
     */
    public LinkEntry(long updated, List links, String note) {
        Intrinsics.checkNotNullParameter(note, "note");
        this.updated = updated;
        this.links = links;
        this.note = note;
    }
}
