/*
 * Runs on a worker thread to download a URL into a file and then reports the outcome on the UI
 * thread. While the download runs, each progress callback posts a DownloadProgressUpdater for the
 * bar and text. The shared cancel flag is passed to the download. Once the download ends, one
 * InstallResultTask is posted with the dialog, the file, any caught Exception and the expected
 * package and label.
 */
package app.shelf;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import kotlin.Unit;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadTask implements Runnable {
    public final String url;
    public final File file;
    public final AtomicBoolean cancelled;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final AlertDialog dialog;
    public final String expectedPackage;
    public final String label;

    public DownloadTask(String url, File file, AtomicBoolean cancelled, MainActivity activity, ProgressBar progressBar, TextView progressText, AlertDialog dialog, String expectedPackage, String label) {
        this.url = url;
        this.file = file;
        this.cancelled = cancelled;
        this.activity = activity;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.dialog = dialog;
        this.expectedPackage = expectedPackage;
        this.label = label;
    }

    @Override
    public final void run() {
        Exception error;
        try {
            // Progress arrives on this worker thread, so each update is posted to the UI thread
            // before any view is touched.
            UpdateManager.downloadFile(this.url, this.file, this.cancelled, (done, total) -> { this.activity.runOnUiThread(new DownloadProgressUpdater(this.progressBar, done, total, this.progressText, this.activity)); return Unit.INSTANCE; });
            error = null;
        } catch (Exception e) {
            error = e;
        }
        // This is posted whether or not downloadFile threw an Exception, so InstallResultTask can
        // dismiss the dialog in both cases; a null error means success.
        this.activity.runOnUiThread(new InstallResultTask(this.dialog, this.cancelled, this.file, error, this.activity, this.expectedPackage, this.label));
    }
}
