package app.shelf;

import android.widget.ProgressBar;

public final class ProgressUpdater implements Runnable {
    public final long current;
    public final long total;

    public ProgressUpdater(long j, long j2) {
        this.current = j;
        this.total = j2;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = UpdateQueue.progressBar;
        // Does nothing while no progress bar is attached.
        if (progressBar != null) {
            ShelfUtilKt.setProgressValue(progressBar, this.current, this.total);
        }
    }
}
