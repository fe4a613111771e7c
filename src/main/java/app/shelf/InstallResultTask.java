package app.shelf;

import android.app.AlertDialog;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InstallResultTask implements Runnable {
    public final AlertDialog dialog;
    public final AtomicBoolean cancelled;
    public final File file;
    public final Exception error;
    public final MainActivity activity;
    public final String phone;
    public final String path;

    public InstallResultTask(AlertDialog alertDialog, AtomicBoolean atomicBoolean, File file, Exception exc, MainActivity mainActivity, String str, String str2) {
        this.dialog = alertDialog;
        this.cancelled = atomicBoolean;
        this.file = file;
        this.error = exc;
        this.activity = mainActivity;
        this.phone = str;
        this.path = str2;
    }

    @Override
    public final void run() {
        // The dialog is dismissed on every path, before anything else.
        this.dialog.dismiss();
        AtomicBoolean atomicBoolean = this.cancelled;
        File file = this.file;
        // Cancellation wins over both error and success. The file is deleted and nothing is shown,
        // and the delete result is ignored.
        if (atomicBoolean.get()) {
            file.delete();
            return;
        }
        Exception exc = this.error;
        MainActivity mainActivity = this.activity;
        if (exc != null) {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.inst_failed, UpdateManager.instance.describeError(mainActivity, exc)), 1).show();
        } else {
            // Installation happens only when the download neither failed nor was cancelled.
            UpdateManager.instance.installApk(mainActivity, file, this.phone, this.path);
        }
    }
}
