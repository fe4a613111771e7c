/*
 * Immutable record of one installed app's package metadata, with value equality over all nine
 * fields and a classifier that maps the installer and initiator names to an InstallSource
 * category. resolveInstallSource reads InstallSource.getEntries, each entry's installers
 * collection and InstallSource.SYSTEM_INSTALLERS. The constructor throws on a null label, package,
 * version name, installer or initiator, so the classifier's own null checks restate that rule.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class AppInfo {
    public final boolean system;
    public final long firstInstall;
    public final long lastUpdate;
    public final String initiator;
    public final long versionCode;
    public final String label;
    public final String packageName;
    public final String versionName;
    public final String installer;

    /**
     * Checks in this order: an entry in InstallSource.entries listing the installer, a known system
     * installer, any non-empty installer, the system flag, then a non-empty initiator.
     */
    public final InstallSource resolveInstallSource() {
        String installer = this.installer;
        Intrinsics.checkNotNullParameter(installer, "installer");
        String initiator = this.initiator;
        Intrinsics.checkNotNullParameter(initiator, "initiator");
        // The first entry in getEntries order whose installers contain this installer wins, so an
        // installer listed by two entries resolves to the earlier one.
        Iterator it = InstallSource.getEntries().iterator();
        Object match = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object item = it.next();
            if (((InstallSource) item).installers.contains(installer)) {
                match = item;
                break;
            }
        }
        InstallSource result = (InstallSource) match;
        if (result != null) {
            return result;
        }
        if (InstallSource.SYSTEM_INSTALLERS.contains(installer)) {
            return InstallSource.SYSTEM;
        }
        // Any other non-empty installer counts as a store install; e.g. an installer known to no
        // entry gives STORE_INSTALLED even when system is true, because this check comes before
        // the system flag.
        if (installer.length() > 0) {
            return InstallSource.STORE_INSTALLED;
        }
        if (this.system) {
            return InstallSource.PREINSTALLED;
        }
        // With no installer and no system flag, a non-empty initiator still yields SYSTEM; an
        // empty installer and an empty initiator give UNKNOWN.
        return initiator.length() > 0 ? InstallSource.SYSTEM : InstallSource.UNKNOWN;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppInfo)) {
            return false;
        }
        AppInfo info = (AppInfo) other;
        if (!Intrinsics.areEqual(this.label, info.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packageName, info.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, info.versionName)) {
            return false;
        }
        if (this.versionCode != info.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.installer, info.installer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.initiator, info.initiator)) {
            return false;
        }
        if (this.firstInstall != info.firstInstall) {
            return false;
        }
        if (this.lastUpdate != info.lastUpdate) {
            return false;
        }
        if (this.system != info.system) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in the same order equals compares them, multiplying by 31 at each step
        // with int overflow wrapping; every field used here is also compared in equals, so equal
        // objects get equal hashes.
        int hashCode = this.label.hashCode() * 31;
        int hashCode2 = (this.packageName.hashCode() + hashCode) * 31;
        int hashCode3 = (this.versionName.hashCode() + hashCode2) * 31;
        int hashCode4 = (Long.hashCode(this.versionCode) + hashCode3) * 31;
        int hashCode5 = (this.installer.hashCode() + hashCode4) * 31;
        int hashCode6 = (this.initiator.hashCode() + hashCode5) * 31;
        int hashCode7 = (Long.hashCode(this.firstInstall) + hashCode6) * 31;
        int hashCode8 = (Long.hashCode(this.lastUpdate) + hashCode7) * 31;
        return Boolean.hashCode(this.system) + hashCode8;
    }

    public final String toString() {
        // Prints packageName under the key pkg, the constructor's parameter name.
        return "AppInfo(label=" + this.label + ", pkg=" + this.packageName + ", versionName=" + this.versionName
                + ", versionCode=" + this.versionCode + ", installer=" + this.installer + ", initiator="
                + this.initiator + ", firstInstall=" + this.firstInstall + ", lastUpdate=" + this.lastUpdate
                + ", system=" + this.system + ")";
    }

    /**
     * pkg is stored as packageName; versionCode and both timestamps are kept as given, with no
     * range check.
     */
    public AppInfo(
            String label,
            String pkg,
            String versionName,
            long versionCode,
            String installer,
            String initiator,
            long firstInstall,
            long lastUpdate,
            boolean system) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(installer, "installer");
        Intrinsics.checkNotNullParameter(initiator, "initiator");
        this.label = label;
        this.packageName = pkg;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.installer = installer;
        this.initiator = initiator;
        this.firstInstall = firstInstall;
        this.lastUpdate = lastUpdate;
        this.system = system;
    }
}
