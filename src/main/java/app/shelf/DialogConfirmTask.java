/*
 * Closes the current dialog first, then opens the link editor for the app's package and label. It
 * passes along the link to edit and the ShowDetailsTask.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.app.AlertDialog;

import io.github.xtratter.appshelf.MainActivity;

public final class DialogConfirmTask implements Function0 {
    public final AlertDialog dialog;
    public final ShowDetailsTask task;
    public final Link link;
    public final MainActivity activity;
    public final AppInfo app;

    public DialogConfirmTask(AlertDialog dialog, MainActivity activity, AppInfo app, Link link, ShowDetailsTask task) {
        this.dialog = dialog;
        this.activity = activity;
        this.app = app;
        this.link = link;
        this.task = task;
    }

    @Override
    public final Object invoke() {
        this.dialog.dismiss();
        ShelfUtilKt.showLinkEditor(this.activity, this.app.packageName, this.app.label, this.link, this.task);
        return Unit.INSTANCE;
    }
}
