/*
 * Value record for a release: a tag, an optional APK download URL and a page. Equality and hashing
 * cover all three fields, and hashCode treats only apkUrl as nullable.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class Release {
    public final String tag, apkUrl, page;
    public Release(String tag, String apkUrl, String page) {
        this.tag = tag;
        this.apkUrl = apkUrl;
        this.page = page;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Release)) {
            return false;
        }
        Release that = (Release) other;
        if (!Intrinsics.areEqual(this.tag, that.tag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apkUrl, that.apkUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.page, that.page)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 as (tag*31 + apkUrl)*31 + page, where a null apkUrl
        // counts as 0.
        return this.page.hashCode() + (((this.apkUrl == null ? 0 : this.apkUrl.hashCode()) + (this.tag.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Release(tag=" + this.tag + ", apkUrl=" + this.apkUrl + ", page=" + this.page + ")";
    }
}
