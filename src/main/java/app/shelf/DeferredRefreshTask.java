package app.shelf;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Background refresh. It posts a reload (action 3) only if the update check returned true or a
 * sync succeeded.
 */
public final class DeferredRefreshTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final long maxAge;
    public final boolean force;

    public DeferredRefreshTask(MainActivity mainActivity, Context context, boolean z, long j) {
        this.activity = mainActivity;
        this.context = context;
        this.force = z;
        this.maxAge = j;
    }

    @Override
    public final void run() {
        boolean z;
        Context context = this.context;
        long j = this.maxAge;
        WeakReference weakReference = MainActivity.instanceRef;
        Object result;
        try {
            NoteStore noteStore = NoteStore.instance;
            Intrinsics.checkNotNull(context);
            result = noteStore.checkUpdates(context, j);
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        // A thrown error becomes a Result.Failure value, which counts as false here.
        boolean booleanValue2 = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
        Intrinsics.checkNotNull(context);
        Account account = new Account(context);
        // Sync needs a server URL. Without one, z stays false.
        if (account.getServerUrl().length() > 0) {
            if (this.force) {
                z = true;
            } else {
                // Unless forced, sync runs only when marked dirty or when the last sync is older
                // than 21600000 ms (6 hours).
                if (account.getNotesDirty() || System.currentTimeMillis() - account.getNotesSyncedAt() > 21600000L) {
                    z = true;
                } else {
                    z = false;
                }
            }
            if (z) {
                Object synced;
                try {
                    NoteStore.instance.sync(context);
                    synced = Boolean.TRUE;
                } catch (Throwable th) {
                    synced = new Result.Failure(th);
                }
                // A failed sync counts as nothing changed.
                z = (Boolean) (synced instanceof Result.Failure ? Boolean.FALSE : synced);
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        if (booleanValue2 || z) {
            MainActivity mainActivity = this.activity;
            mainActivity.handler.post(new MainActivityTask(mainActivity, 3));
        }
    }
}
