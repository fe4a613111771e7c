/*
 * Downloads a stored APK backup and then installs it, split into two steps by kind. Step 0 runs
 * the download on the thread that runs it, keeps any exception, and posts a step-1 instance to the
 * UI thread. Step 1 closes the progress dialog, then either deletes the file if cancelled, reports
 * the error, or installs through a session or as a single APK. The shared AtomicBoolean carries
 * the cancellation state through both steps and into the download callback.
 */
package app.shelf;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InstallRunnable implements Runnable {
    public final int kind;
    public final AlertDialog dialog;
    public final AtomicBoolean cancelled;
    public final File file;
    public final Object payload;
    public final MainActivity activity;
    public final String backupName;
    public final String expectedPackage;
    public final String label;

    /**
     * Builds the UI-thread step (kind 1); payload holds the download's exception, or null on
     * success.
     */
    public InstallRunnable(AlertDialog dialog, AtomicBoolean cancelled, File file, Exception error, MainActivity activity, String backupName, String expectedPackage, String label) {
        this.kind = 1;
        this.dialog = dialog;
        this.cancelled = cancelled;
        this.file = file;
        this.payload = error;
        this.activity = activity;
        this.backupName = backupName;
        this.expectedPackage = expectedPackage;
        this.label = label;
    }

    /**
     * Builds the download step (kind 0); payload holds the status TextView that is handed to the
     * download callback.
     */
    public InstallRunnable(MainActivity activity, String backupName, File file, AtomicBoolean cancelled, TextView status, AlertDialog dialog, String expectedPackage, String label) {
        this.kind = 0;
        this.activity = activity;
        this.backupName = backupName;
        this.file = file;
        this.cancelled = cancelled;
        this.payload = status;
        this.dialog = dialog;
        this.expectedPackage = expectedPackage;
        this.label = label;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                String backupName = this.backupName;
                File file = this.file;
                AtomicBoolean cancelled = this.cancelled;
                TextView status = (TextView) payload;
                Ref.LongRef resultHolder = new Ref.LongRef();
                Exception error = null;
                // Any exception is caught and carried into the UI step instead of propagating, so
                // the dialog is still dismissed when the download fails.
                try {
                    ApkBackupStore.download(activity, backupName, file, new SyncCallback(cancelled, resultHolder, activity, status));
                } catch (Exception e) {
                    error = e;
                }
                activity.runOnUiThread(new InstallRunnable(this.dialog, cancelled, file, error, activity, backupName, this.expectedPackage, this.label));
                return;
            default:
                this.dialog.dismiss();
                AtomicBoolean cancelledFlag = this.cancelled;
                File downloaded = this.file;
                // Cancellation is checked before the error, so a cancelled download only deletes
                // its file and shows no failure message.
                if (cancelledFlag.get()) {
                    downloaded.delete();
                    return;
                }
                Exception failure = (Exception) payload;
                MainActivity owner = this.activity;
                if (failure != null) {
                    Haptics.performFeedback(HapticKind.ERROR);
                    Toast.makeText(owner, owner.getString(R.string.inst_failed, UpdateManager.instance.describeError(owner, failure)), Toast.LENGTH_LONG).show();
                    return;
                } else if (StringsKt.endsWith(this.backupName, ".apks", false)) {
                    UpdateManager.instance.installWithSession(owner, downloaded, false);
                    return;
                } else {
                    UpdateManager.instance.installApk(owner, downloaded, this.expectedPackage, this.label);
                    return;
                }
        }
    }
}
