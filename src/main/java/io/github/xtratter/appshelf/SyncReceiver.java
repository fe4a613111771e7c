package io.github.xtratter.appshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.shelf.DispatchTask;

/** The sync alarm: starts the sync on a worker thread (DispatchTask kind 6), which finishes the broadcast. */
public final class SyncReceiver extends BroadcastReceiver {
    public static int pendingCount;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        pendingCount++;
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread(new DispatchTask(ctx.getApplicationContext(), pendingResult, 6)).start();
    }
}
