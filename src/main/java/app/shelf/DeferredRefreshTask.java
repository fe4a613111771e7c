/*
 * Background refresh step that checks for updates with the given maximum age, then decides whether
 * to sync notes. When either step reports success, it posts MainActivityTask action 3, which
 * reloads the apps, to the activity's handler. Failures from checkUpdates and from sync are both
 * caught as Result.Failure values and count as false, so nothing propagates out of run.
 */
package app.shelf;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import io.github.xtratter.appshelf.MainActivity;


public final class DeferredRefreshTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final long maxAge;
    public final boolean force;

    public DeferredRefreshTask(MainActivity activity, Context context, boolean force, long maxAge) {
        this.activity = activity;
        this.context = context;
        this.force = force;
        this.maxAge = maxAge;
    }

    @Override
    public final void run() {
        boolean sync;
        Context context = this.context;
        long maxAge = this.maxAge;
        Object result;
        try {
            NoteStore noteStore = NoteStore.instance;
            Intrinsics.checkNotNull(context);
            // The result is cast to Boolean below, so checkUpdates is expected to return one.
            result = noteStore.checkUpdates(context, maxAge);
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        // A thrown error becomes a Result.Failure value, which counts as false here.
        boolean updatesFound = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
        Intrinsics.checkNotNull(context);
        Account account = new Account(context);
        // Sync needs a server URL. Without one, sync stays false.
        if (account.getServerUrl().length() > 0) {
            if (this.force) {
                sync = true;
            } else {
                // Without force, a sync runs when the local notes are dirty or the last sync is
                // more than 21,600,000 ms (6 hours) old. For example, a sync 7 hours ago triggers
                // one, and a sync 5 hours ago with clean notes does not.
                if (account.getNotesDirty() || System.currentTimeMillis() - account.getNotesSyncedAt() > 21600000L) {
                    sync = true;
                } else {
                    sync = false;
                }
            }
            if (sync) {
                Object synced;
                try {
                    NoteStore.instance.sync(context);
                    synced = Boolean.TRUE;
                } catch (Throwable e) {
                    synced = new Result.Failure(e);
                }
                // A sync that completes without throwing counts as a change, so the list reloads
                // even if nothing was transferred.
                sync = (Boolean) (synced instanceof Result.Failure ? Boolean.FALSE : synced);
            } else {
                sync = false;
            }
        } else {
            sync = false;
        }
        if (updatesFound || sync) {
            MainActivity mainActivity = this.activity;
            mainActivity.handler.post(new MainActivityTask(mainActivity, 3));
        }
    }
}
