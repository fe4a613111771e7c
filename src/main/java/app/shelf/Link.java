package app.shelf;

import kotlin.jvm.internal.Intrinsics;

public final class Link {
    public final String url;
    public final String label;

    public Link(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "url");
        Intrinsics.checkNotNullParameter(str2, "label");
        this.url = str;
        this.label = str2;
    }

    /**
     * Links are equal by value, which is what indexOf, contains and removal in the link lists rely
     * on.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Link)) {
            return false;
        }
        Link link = (Link) obj;
        return Intrinsics.areEqual(this.url, link.url) && Intrinsics.areEqual(this.label, link.label);
    }

    public final int hashCode() {
        // Uses the same two fields as equals: 31*url.hashCode() + label.hashCode().
        return this.label.hashCode() + (this.url.hashCode() * 31);
    }

    public final String toString() {
        return "Link(url=" + this.url + ", label=" + this.label + ")";
    }
}
