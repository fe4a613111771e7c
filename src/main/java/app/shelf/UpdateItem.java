/*
 * Value record for one pending app update: package name, label, download URL, and current and new
 * version. Package, label, URL and from version are checked for null at construction, and the
 * constructor throws if any is null. Equality and hashing cover all five fields. The label and
 * version pair appear in the Update-all confirmation and progress text, while url and packageName
 * go to the background download.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateItem {
    public final String packageName, label, url, fromVersion, toVersion;
    public UpdateItem(String pkg, String label, String url, String from, String toVersion) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(from, "from");
        this.packageName = pkg;
        this.label = label;
        this.url = url;
        this.fromVersion = from;
        this.toVersion = toVersion;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateItem)) {
            return false;
        }
        UpdateItem that = (UpdateItem) other;
        if (!Intrinsics.areEqual(this.packageName, that.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fromVersion, that.fromVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.toVersion, that.toVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the five field hashes in declaration order with multiplier 31, so packageName is
        // weighted highest and toVersion is added last.
        return this.toVersion.hashCode() + ((this.fromVersion.hashCode() + ((this.url.hashCode() + ((this.label.hashCode() + (this.packageName.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UpdateItem(pkg=" + this.packageName + ", label=" + this.label + ", url=" + this.url + ", from=" + this.fromVersion + ", to=" + this.toVersion + ")";
    }
}
