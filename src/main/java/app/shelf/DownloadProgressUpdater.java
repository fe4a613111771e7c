/*
 * A Runnable that applies one fixed reading of download progress to a progress bar and its text.
 * The done and total byte counts are set at construction, so each progress update needs its own
 * instance.
 */
package app.shelf;

import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class DownloadProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final long done;
    public final TextView progressText;
    public final ProgressBar progressBar;
    public final long total;

    public DownloadProgressUpdater(ProgressBar progressBar, long done, long total, TextView progressText, MainActivity mainActivity) {
        this.progressBar = progressBar;
        this.done = done;
        this.total = total;
        this.progressText = progressText;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = this.progressBar;
        long done = this.done;
        long total = this.total;
        ShelfUtilKt.setProgressValue(progressBar, done, total);
        MainActivity mainActivity = this.activity;
        TextView progressText = this.progressText;
        String text = Formatter.formatShortFileSize(mainActivity, done);
        // When the total is zero or less, only the downloaded amount is shown. Otherwise both
        // short formatted sizes fill the inst_progress string; for example, done 1048576 and total
        // 5242880 supply both arguments.
        if (total > 0) {
            text = mainActivity.getString(R.string.inst_progress, text, Formatter.formatShortFileSize(mainActivity, total));
        }
        progressText.setText(text);
    }
}
