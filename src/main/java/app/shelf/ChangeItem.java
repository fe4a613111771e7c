/*
 * Immutable record of one app's version change: package, label, from and to versions, and a tag,
 * with value equality over all five fields. Package, label and from version are checked for null
 * at construction, and the constructor throws if any is null; toVersion and tag are not checked.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class ChangeItem {
    public final String packageName, label, fromVersion, toVersion, tag;
    public ChangeItem(String pkg, String label, String from, String toVersion, String tag) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(from, "from");
        this.packageName = pkg;
        this.label = label;
        this.fromVersion = from;
        this.toVersion = toVersion;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChangeItem)) {
            return false;
        }
        ChangeItem that = (ChangeItem) other;
        if (!Intrinsics.areEqual(this.packageName, that.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fromVersion, that.fromVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.toVersion, that.toVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tag, that.tag)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the five field hashes in declaration order with multiplier 31, so packageName
        // carries the highest power: ((((pkg*31 + label)*31 + from)*31 + to)*31) + tag.
        return this.tag.hashCode() + ((this.toVersion.hashCode() + ((this.fromVersion.hashCode() + ((this.label.hashCode() + (this.packageName.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Prints with the prefix Item and the short field names pkg, from and to.
        return "Item(pkg=" + this.packageName + ", label=" + this.label + ", from=" + this.fromVersion + ", to=" + this.toVersion + ", tag=" + this.tag + ")";
    }
}
