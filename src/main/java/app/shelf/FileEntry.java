/*
 * Value object for one file listing entry: a name, a modification time, a size and a directory
 * flag, with equality, hashing and text form all built from these four fields.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class FileEntry {

    public final String name;

    public final long modified;

    public final long size;

    public final boolean dir;

    public FileEntry(
        String name,
        long modified,
        long size,
        boolean dir
    ) {
        this.name = name;
        this.modified = modified;
        this.size = size;
        this.dir = dir;
    }

    /**
     * Two entries are equal only when name, modified, size and dir all match; hashCode combines
     * the same four fields, which keeps it consistent with equals.
     */
    @Override
    public final boolean equals(
        Object other
    ) {
        if (this == other) return true;
        if (!(other instanceof FileEntry)) return false;
        FileEntry o = (FileEntry) other;
        if (!Intrinsics.areEqual(this.name, o.name)) return false;
        if (this.modified != o.modified) return false;
        if (this.size != o.size) return false;
        return this.dir == o.dir;
    }

    @Override
    public final int hashCode() {
        // A null name makes hashCode throw NullPointerException, while equals compares null names
        // without failing.
        int result = this.name.hashCode();
        result = result * 31
            + Long.hashCode(this.modified);
        result = result * 31
            + Long.hashCode(this.size);
        return result * 31
            + Boolean.hashCode(this.dir);
    }

    /**
     * Renders as Entry(name=..., modified=..., size=..., dir=...).
     */
    @Override
    public final String toString() {
        return "Entry(name="
            + this.name
            + ", modified=" + this.modified
            + ", size=" + this.size
            + ", dir=" + this.dir
            + ")";
    }
}
