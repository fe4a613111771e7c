/*
 * Value object for a snapshot's creation time, device name, app list and link map, with equals,
 * hashCode and toString covering all four fields in data-class style.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;


/** A device snapshot: creation time, device name, apps and links. */
public final class Snapshot {
    public final long created;
    public final String device;
    public final List apps;
    public final Map links;

    public Snapshot(long created, String device, List apps, Map links) {
        Intrinsics.checkNotNullParameter(device, "device");
        this.created = created;
        this.device = device;
        this.apps = apps;
        this.links = links;
    }

    @Override
    public final boolean equals(Object other) {
        // Reference equality short-circuits; otherwise fields are compared in order, with
        // Intrinsics.areEqual treating two nulls as equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof Snapshot)) {
            return false;
        }
        Snapshot snapshot = (Snapshot) other;
        if (this.created != snapshot.created) {
            return false;
        }
        if (!Intrinsics.areEqual(this.device, snapshot.device)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apps, snapshot.apps)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.links, snapshot.links)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folded with multiplier 31 as ((created·31 + device)·31 + apps)·31 + links, in the same
        // field order equals uses.
        return this.links.hashCode() + ((this.apps.hashCode() + ((this.device.hashCode() + (Long.hashCode(this.created) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Snapshot(created=" + this.created + ", device=" + this.device + ", apps=" + this.apps + ", links=" + this.links + ')';
    }
}
