/*
 * Pushes one progress reading, current out of total, onto the shared UpdateQueue progress bar, and
 * does nothing when no bar is set. As a Runnable, it can be posted to another thread's queue.
 */
package app.shelf;

import android.widget.ProgressBar;

public final class ProgressUpdater implements Runnable {
    public final long current;
    public final long total;

    public ProgressUpdater(long current, long total) {
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = UpdateQueue.progressBar;
        if (progressBar != null) {
            ShelfUtilKt.setProgressValue(progressBar, this.current, this.total);
        }
    }
}
