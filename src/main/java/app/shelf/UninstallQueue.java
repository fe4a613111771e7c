/*
 * Keeps a queue of (package, label) pairs to uninstall one at a time. processNext either empties
 * the whole queue or removes the head and asks the PackageInstaller to uninstall it. The status
 * comes back as a broadcast to InstallReceiver carrying the label. At most one entry leaves the
 * queue per call.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import io.github.xtratter.appshelf.InstallReceiver;
import io.github.xtratter.appshelf.R;

public abstract class UninstallQueue {
    public static final ArrayDeque queue = new ArrayDeque();

    public static void processNext(Context ctx, boolean clear) {
        ArrayDeque pending = queue;
        // clear drops every pending entry and starts no uninstall.
        if (clear) {
            pending.clear();
            return;
        }
        // An empty queue gives null, which makes the call a no-op.
        Pair next = (Pair) (pending.isEmpty() ? null : pending.removeFirst());
        if (next == null) {
            return;
        }
        uninstall(ctx, (String) next.getFirst(), (String) next.getSecond());
    }

    public static void uninstall(Context ctx, String pkg, String label) {
        // The extra carries the app's label to InstallReceiver along with the uninstall status.
        Intent intent = new Intent(ctx, InstallReceiver.class).putExtra("io.github.exampledev.appshelf.REMOVED", label);
        try {
            // The request code is the package's hashCode, so each package gets its own
            // PendingIntent. FLAG_MUTABLE is required here from API 31 on.
            ctx.getPackageManager().getPackageInstaller()
                    .uninstall(pkg,
                    PendingIntent.getBroadcast(ctx, pkg.hashCode(), intent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        } catch (Exception e) {
            String message = e.getMessage();
            // A null message shows as empty text.
            Toast.makeText(ctx, ctx.getString(R.string.uninstall_failed, message == null ? "" : message), Toast.LENGTH_LONG).show();
        }
    }
}
