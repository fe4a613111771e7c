/*
 * Holds one list row for an app: its source, path, a nullable Boolean newer flag, install and data
 * flags, and display strings. Only source is null-checked. selected and restoreData are the only
 * mutable fields, and both start true, so every row begins opted in.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;


public final class FileEntry2 {
    public final AppInfo app;
    public final String source;
    public final String path;
    public final Boolean newer;
    public final boolean installed;
    public final String requestLabel;
    public final String actionTitle;
    public final boolean hasData;
    public final String detail;
    public boolean selected;
    public boolean restoreData;

    public FileEntry2(AppInfo app, String source, String path, Boolean newer, boolean installed, String requestLabel, String actionTitle, boolean hasData, String detail) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.source = source;
        this.path = path;
        this.newer = newer;
        this.installed = installed;
        this.requestLabel = requestLabel;
        this.actionTitle = actionTitle;
        this.hasData = hasData;
        this.detail = detail;
        this.selected = true;
        this.restoreData = true;
    }
}
