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
            NoteStore noteStore = NoteStore.INSTANCE;
            Intrinsics.checkNotNull(context);
            result = noteStore.checkUpdates(context, j);
        } catch (Throwable th) {
            result = new Result.Result.Failure(th);
        }
        // A thrown error becomes a c.c_2 value, which counts as false here.
        boolean booleanValue2 = (Boolean) (result instanceof Result.Result.Failure ? Boolean.FALSE : result);
        Object props = Account.PROPS;
        Intrinsics.checkNotNull(context);
        Account account = new Account(context);
        // Sync needs a server URL. Without one, z stays false.
        if (account.serverUrl().length() > 0) {
            if (this.force) {
                z = true;
            } else {
                l.i_2[] keysVarArr = Account.PROPS;
                // Unless forced, sync runs only when marked dirty or when the last sync is older
                // than 21600000 ms (6 hours).
                if (account.syncDirty.getBoolean(keysVarArr[33]) || System.currentTimeMillis() - account.lastSync.getLong(keysVarArr[34]) > 21600000L) {
                    z = true;
                } else {
                    z = false;
                }
            }
            if (z) {
                Object synced;
                try {
                    NoteStore.INSTANCE.sync(context);
                    synced = Boolean.TRUE;
                } catch (Throwable th) {
                    synced = new Result.Result.Failure(th);
                }
                // A failed sync counts as nothing changed.
                z = (Boolean) (synced instanceof Result.Result.Failure ? Boolean.FALSE : synced);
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
