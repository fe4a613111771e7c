/*
 * Runs one of four jobs, chosen by the mode fixed at construction, reading its inputs from three
 * untyped slots (owner, first, second) that each mode casts differently. Mode 0 counts APK-only
 * entries, all entries and stored backups, then posts a ProgressUpdate. Mode 1 records a finished
 * icon load in IconCache and then calls back. Mode 2 checks for updates and, when it finds any,
 * posts MainActivityTask mode 5 through the activity's handler. Every other mode writes the
 * settings file and posts a ResultPost carrying the failure, or null on success. All work runs on
 * whatever thread calls run, and results reach the UI through ShelfUtilKt.runOnUi or the handler.
 */
package app.shelf;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.util.ArrayList;

public final class BackgroundTask2 implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object owner;

    /**
     * Always mode 2: the context goes to first, the app list to second and the activity to owner.
     */
    public BackgroundTask2(Context context, ArrayList apps, MainActivity activity) {
        this.mode = 2;
        this.first = context;
        this.second = apps;
        this.owner = activity;
    }

    /**
     * The argument order differs from the slot order: holder goes to owner, view to first and
     * manager to second. The caller must pass objects whose types match the casts that run applies
     * for the chosen mode.
     */
    public BackgroundTask2(Object holder, Object view, Object manager, int mode) {
        this.mode = mode;
        this.owner = holder;
        this.first = view;
        this.second = manager;
    }

    @Override
    public final void run() {
        Object owner = this.owner;
        Object view = this.first;
        Object manager = this.second;
        switch (this.mode) {
            case 0:
                SyncScope scope = SyncScope.APK_ONLY;
                MainActivity ctx = (MainActivity) owner;
                // The same store is collected twice with different scopes, once for the APK-only
                // count and once for the total.
                int singleApkCount = ApkBackupStore.collect(ctx, scope).size();
                int allCount = ApkBackupStore.collect(ctx, SyncScope.ALL).size();
                Integer backupCount;
                // A failure to list backups becomes a null count, so the progress update is still
                // posted; a failure in either collect call above is not caught and leaves run.
                try {
                    backupCount = ApkBackupStore.listAll(ctx).size();
                } catch (Throwable e) {
                    backupCount = null;
                }
                ShelfUtilKt.runOnUi(ctx,
                        new ProgressUpdate((TextView) view, ctx, singleApkCount, allCount, (TextView) manager, backupCount));
                return;
            case 1:
                // Record the loaded icon, or mark it as failed, then notify the caller
                IconCache.pending.remove((String) owner);
                if (view != null)
                    IconCache.cache.put((String) owner, (Bitmap) view);
                else
                    IconCache.failed.add((String) owner);
                ((Function0) manager).invoke();
                return;
            case 2:
                // Nothing is posted when checkUpdates returns false.
                if (UpdateManager.instance.checkUpdates((Context) view, (ArrayList) manager))
                    ((MainActivity) owner).handler
                            .post(new MainActivityTask((MainActivity) owner, 5));
                return;
            default:
                MainActivity act = (MainActivity) owner;
                Object errResult;
                // Any Throwable from the write is wrapped in Result.Failure, so the UI still gets
                // a report.
                try {
                    ShelfUtilKt.writeSettingsFile(act, (String) view);
                    errResult = Unit.INSTANCE;
                } catch (Throwable e) {
                    errResult = new Result.Failure(e);
                }
                // Only the exception is forwarded: it is null when the write succeeded, and
                // ResultPost mode 7 receives it together with the account.
                ShelfUtilKt.runOnUi(act, new ResultPost(
                        errResult instanceof Result.Failure ? ((Result.Failure) errResult).exception : null, act, (Account) manager,
                        7));
                return;
        }
    }
}
