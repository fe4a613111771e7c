/*
 * Runs on the UI thread to finish a download. It closes the progress dialog and then does one of
 * three things: it deletes the file when the shared cancel flag is set, it shows a long failure
 * toast built from the error, or it hands the file, expected package and label to
 * UpdateManager.installApk.
 */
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
    public final String expectedPackage;
    public final String label;

    public InstallResultTask(AlertDialog dialog, AtomicBoolean cancelled, File file, Exception error, MainActivity activity, String expectedPackage, String label) {
        this.dialog = dialog;
        this.cancelled = cancelled;
        this.file = file;
        this.error = error;
        this.activity = activity;
        this.expectedPackage = expectedPackage;
        this.label = label;
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
        AtomicBoolean cancelled = this.cancelled;
        File file = this.file;
        // The cancel check comes before the error check. A cancelled download therefore deletes
        // its partial file and shows no toast, even if it also failed.
        if (cancelled.get()) {
            file.delete();
            return;
        }
        Exception error = this.error;
        MainActivity activity = this.activity;
        if (error != null) {
            Toast.makeText(activity, activity.getString(R.string.inst_failed, UpdateManager.instance.describeError(activity, error)), Toast.LENGTH_LONG).show();
        } else {
            UpdateManager.instance.installApk(activity, file, this.expectedPackage, this.label);
        }
    }
}
