/*
 * An immutable pair of a URL and a label with value equality, which lets indexOf and
 * Intrinsics.areEqual find, replace and remove stored links by their content.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class Link {
    public final String url;
    public final String label;

    public Link(String url, String label) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(label, "label");
        this.url = url;
        this.label = label;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Link)) {
            return false;
        }
        Link that = (Link) other;
        return Intrinsics.areEqual(this.url, that.url) && Intrinsics.areEqual(this.label, that.label);
    }

    public final int hashCode() {
        // Combines both fields as 31 × url hash + label hash, consistent with equals, which
        // requires both fields to match.
        return this.label.hashCode() + (this.url.hashCode() * 31);
    }

    public final String toString() {
        return "Link(url=" + this.url + ", label=" + this.label + ")";
    }
}
