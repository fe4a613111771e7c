/*
 * Wraps one of three deferred actions as a Kotlin Function0, chosen by kind: restoring a backup,
 * downloading and installing, or closing a dialog and opening the link editor for an app. The
 * constructors store their arguments in the generic first, second and third slots, and invoke
 * casts them back according to kind, so the constructor used and the kind must agree.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.app.AlertDialog;

import io.github.xtratter.appshelf.MainActivity;

public final class ActionRunnable implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Always sets kind 2, which reaches the default branch of invoke, where first, second and
     * third are read as the dialog, the AppInfo and the task.
     */
    public ActionRunnable(AlertDialog alertDialog, MainActivity mainActivity, AppInfo appInfo, ShowDetailsTask releaseActionTask) {
        this.kind = 2;
        this.first = alertDialog;
        this.activity = mainActivity;
        this.second = appInfo;
        this.third = releaseActionTask;
    }

    /**
     * The caller picks kind: 0 hands the three strings to restoreBackup and 1 to
     * downloadAndInstall, in the order first, second, third.
     */
    public ActionRunnable(MainActivity mainActivity, String first, String second, String third, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String backupName = (String) this.third;
                UpdateManager.instance.restoreBackup(this.activity, (String) this.first, (String) this.second, backupName);
                return Unit.INSTANCE;
            case 1:
                String expectedPackage = (String) this.second;
                String label = (String) this.third;
                UpdateManager.instance.downloadAndInstall(this.activity, (String) this.first, expectedPackage, label);
                return Unit.INSTANCE;
            default:
                ((AlertDialog) this.first).dismiss();
                AppInfo appInfo = (AppInfo) this.second;
                MainActivity mainActivity = this.activity;
                ShowDetailsTask releaseActionTask = (ShowDetailsTask) this.third;
                ShelfUtilKt.showLinkEditor(mainActivity, appInfo.packageName, appInfo.label, null, releaseActionTask);
                return Unit.INSTANCE;
        }
    }
}
