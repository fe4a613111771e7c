/*
 * Runs Update all as a sequential queue. startUpdateAll fills the shared queue and counters, opens
 * the progress dialog and calls processNext. Each processNext call removes one item and starts a
 * BackgroundTask thread that downloads it into the APK cache, so the run moves on only when
 * processNext is called again. All state is static and shared across activities. The Stop button
 * sets the busy flag, and the next processNext call then ends the run instead of taking an item.
 */
package app.shelf;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UpdateQueue {

    /** Pending updates for the sequential Update-all run; drained one by one by [processNext]. */
    public static final ArrayDeque<UpdateItem> queue = new ArrayDeque<>();

    /** Stop flag for the run; once set, no further item is started. */
    public static AtomicBoolean busy = new AtomicBoolean(false);

    /** Progress dialog state for Update all. */
    public static AlertDialog progressDialog;
    /**
     * Widgets of the current progress dialog; they are null when no dialog exists, and updates to
     * them are then skipped.
     */
    public static TextView progressText;
    public static ProgressBar progressBar;
    /**
     * total is set from the item count at start and reset to 0 when the run ends; done and failed
     * are zeroed at start and read for the closing summary.
     */
    public static int total, done, failed;
    /**
     * Last progress line, kept so a newly built dialog starts out showing the current text.
     */
    public static String progressMessage = "";

    /** Set when no live activity was left to continue the run. */
    public static boolean finished;

    public static void processNext(MainActivity activity) {
        // With no live activity the method sets finished and returns. The queue is left as it is,
        // and no dialog cleanup or summary happens.
        MainActivity liveActivity = ShelfUtilKt.liveActivity(activity);
        if (liveActivity == null) {
            finished = true;
            return;
        }
        // A set stop flag and an empty queue both give null, which ends the run; otherwise the
        // head item is removed.
        UpdateItem next = busy.get() ? null : queue.isEmpty() ? null : queue.removeFirst();
        if (next == null) {
            // Errors from dismiss are swallowed, so the state reset below still runs.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Throwable unused) {
            }
            progressDialog = null;
            progressText = null;
            progressBar = null;
            // total above 0 marks a run that actually started, so the summary appears once. The
            // haptic signals success only when failed is 0, and the toast shows done out of total.
            // total is then zeroed, so a repeated call ends without a second summary.
            if (total > 0) {
                Haptics.performFeedback(failed == 0 ? HapticKind.SUCCESS : HapticKind.ERROR);
                Toast.makeText(liveActivity, liveActivity.getString(R.string.upd_all_done, done, total), Toast.LENGTH_LONG).show();
            }
            total = 0;
            if (!liveActivity.isDestroyed()) {
                liveActivity.refreshUi();
            }
            return;
        }
        // The position is total minus what remains after removal: with 5 items, taking the first
        // leaves 4 queued, so the text reads 1 of 5.
        progressMessage = liveActivity.getString(R.string.upd_all_progress, total - queue.size(), total, next.label, next.fromVersion, next.toVersion);
        TextView text = progressText;
        if (text != null) {
            text.setText(progressMessage);
        }
        if (progressBar != null) {
            // The bar switches to indeterminate for each new item.
            progressBar.setIndeterminate(true);
        }
        // Every item reuses the cache file name update.apk, which matches the one-item-at-a-time
        // order.
        File file = ShelfUtilKt.getApkCacheFile(liveActivity, "update.apk");
        // The download runs on a new thread rather than the caller's, carrying the item's URL,
        // label and package name.
        new Thread(new BackgroundTask(next.url, file, liveActivity, next.label, next.packageName)).start();
    }

    public static void showProgressDialog(MainActivity ctx) {
        TextView text = new TextView(ctx);
        text.setTextSize(15.0f);
        text.setTextColor(Palette.textColor);
        text.setText(progressMessage);
        ProgressBar bar = ShelfUtilKt.createProgressBar(ctx);
        // The Stop button gets a FlagAction over the busy flag held at this moment. startUpdateAll
        // replaces busy before calling here, so the button holds the flag for this run.
        AlertDialog dialog = ShelfUtilKt.createDialog(ctx, ctx.getString(R.string.upd_all_title), ShelfUtilKt.createColumn(ctx, new Pair(text, 0), new Pair(bar, 10)), R.string.q_stop, new FlagAction(busy, 2));
        // Kept in static fields so later processNext calls can update and dismiss this dialog.
        progressDialog = dialog;
        progressText = text;
        progressBar = bar;
    }

    /** [Update all]: runs every [items] entry one at a time with a progress dialog. */
    public static void startUpdateAll(MainActivity activity, ArrayList<UpdateItem> items) {
        Intrinsics.checkNotNullParameter(activity, "a");
        // An empty list does nothing: no dialog appears and no state changes.
        if (items.isEmpty()) return;
        // When requestInstallPermission returns true the run does not start now; the kind-1
        // ConfirmUpdateAllTask passed to it calls this method again with the same items when
        // invoked.
        if (UpdateManager.instance.requestInstallPermission(activity, new ConfirmUpdateAllTask(1, activity, items))) return;
        // A fresh flag per run means a Stop press on an earlier run's dialog does not stop this
        // one.
        busy = new AtomicBoolean(false);
        // Clearing before adding drops any items left over from a stopped run.
        queue.clear();
        queue.addAll(items);
        total = items.size();
        done = failed = 0;
        progressMessage = "";
        finished = false;
        // The dialog must exist before processNext, so the first item's progress text lands in it.
        showProgressDialog(activity);
        processNext(activity);
    }
}
