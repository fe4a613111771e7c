package app.shelf;

import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class ProgressUpdater2 implements Runnable {
    public final MainActivity activity;
    public final long done;
    public final TextView progressText;
    public final ProgressBar progressBar;
    public final long total;

    public ProgressUpdater2(ProgressBar progressBar, long j, long j2, TextView textView, MainActivity mainActivity) {
        this.progressBar = progressBar;
        this.done = j;
        this.total = j2;
        this.progressText = textView;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = this.progressBar;
        long j = this.done;
        long j2 = this.total;
        // The bar gets both values, so the "done" figure and the bar stay in step.
        ShelfUtilKt.setProgressValue(progressBar, j, j2);
        MainActivity mainActivity = this.activity;
        TextView textView = this.progressText;
        String formatShortFileSize = Formatter.formatShortFileSize(mainActivity, j);
        // A total of zero or less counts as unknown, and then only the downloaded amount is shown.
        if (j2 > 0) {
            // For example, 1 MB of 4 MB is shown through inst_progress as both amounts.
            formatShortFileSize = mainActivity.getString(R.string.inst_progress, formatShortFileSize, Formatter.formatShortFileSize(mainActivity, j2));
        }
        textView.setText(formatShortFileSize);
    }
}
