package app.shelf;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import kotlin.Unit;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs off the UI thread. It downloads, then always posts the outcome back to the UI thread.
 */
public final class DownloadTask implements Runnable {
    public final String url;
    public final File file;
    public final AtomicBoolean cancelled;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final AlertDialog dialog;
    public final String phone;
    public final String path;

    public DownloadTask(String str, File file, AtomicBoolean atomicBoolean, MainActivity mainActivity, ProgressBar progressBar, TextView textView, AlertDialog alertDialog, String str2, String str3) {
        this.url = str;
        this.file = file;
        this.cancelled = atomicBoolean;
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.progressText = textView;
        this.dialog = alertDialog;
        this.phone = str2;
        this.path = str3;
    }

    @Override
    public final void run() {
        Exception exc;
        // Any Exception is captured rather than thrown, so the result task still runs and closes
        // the dialog.
        try {
            UpdateManager.downloadFile(this.url, this.file, this.cancelled, (d, t) -> { this.activity.runOnUiThread(new ProgressUpdater2(this.progressBar, d, t, this.progressText, this.activity)); return Unit.INSTANCE; });
            exc = null;
        } catch (Exception e) {
            exc = e;
        }
        // Cancellation is judged on the UI thread, after the download has returned.
        this.activity.runOnUiThread(new InstallResultTask(this.dialog, this.cancelled, this.file, exc, this.activity, this.phone, this.path));
    }
}
