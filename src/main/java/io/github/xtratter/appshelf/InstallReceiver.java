/*
 * Handles broadcasts that carry PackageInstaller results. A pending-user-action status launches
 * the system's confirmation intent and stops there. Other results are routed by their extras: to
 * the uninstall queue, to the Update all counters, or to a failure toast. When a MainActivity that
 * is not destroyed is reachable, tasks are then posted to its handler.
 */
package io.github.xtratter.appshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import app.shelf.MainActivityTask;
import app.shelf.PackageUtils;
import app.shelf.UninstallQueue;
import app.shelf.UpdateQueue;

/**
 * Results of install sessions and uninstalls: asks the user when the system wants a confirmation, moves Update all and the
 * uninstall queue on, and tells the main screen that packages changed.
 */
public final class InstallReceiver extends BroadcastReceiver {
    public static int requestCount;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        requestCount++;
        // Integer.MIN_VALUE marks an intent without a status extra. Such an intent skips the
        // result handling but still gets the final post to the activity.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? (Intent) PackageUtils.getIntentExtra(intent)
                    : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context. A start that fails is dropped.
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }
        // A destroyed activity counts as absent, so no task is posted to it.
        MainActivity activity = MainActivity.instanceRef != null ? MainActivity.instanceRef.get() : null;
        if (activity != null && activity.isDestroyed()) {
            activity = null;
        }
        if (status != Integer.MIN_VALUE) {
            boolean ok = status == PackageInstaller.STATUS_SUCCESS;
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String detail = message != null ? message : String.valueOf(status);
            String removed = intent.getStringExtra("io.github.exampledev.appshelf.REMOVED");
            if (removed != null) {
                if (!ok) {
                    Toast.makeText(ctx, ctx.getString(R.string.uninstall_failed, removed + ": " + detail), Toast.LENGTH_LONG).show();
                }
                // The next queued uninstall is processed whether or not this one succeeded. A
                // failure only produces a toast.
                UninstallQueue.processNext(ctx, false);
            } else if (intent.getBooleanExtra("com.example.appshelf.UPDATE", false)) {
                if (ok) {
                    UpdateQueue.done++;
                } else {
                    UpdateQueue.failed++;
                    Toast.makeText(ctx, ctx.getString(R.string.inst_failed, detail), Toast.LENGTH_LONG).show();
                }
                // Without a live activity, the Update all run is only marked as finished in
                // UpdateQueue.
                if (activity != null) {
                    activity.handler.post(new MainActivityTask(activity, 8));
                } else {
                    UpdateQueue.finished = true;
                }
            } else if (!ok) {
                Toast.makeText(ctx, ctx.getString(R.string.inst_failed, detail), Toast.LENGTH_LONG).show();
            }
        }
        if (activity != null) {
            activity.handler.post(new MainActivityTask(activity, 1));
        }
    }
}
