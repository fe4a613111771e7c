/*
 * Acts on the apps chosen in a confirmation dialog. Mode 0 replaces the shared uninstall queue
 * with (package name, label) pairs and starts processing it, then clears the activity's selection
 * and refreshes its list. Any other mode passes the list to UpdateQueue.startUpdateAll and returns
 * at once, leaving the selection as it is.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

import android.content.DialogInterface;

import io.github.xtratter.appshelf.MainActivity;

import java.util.ArrayList;

public final class ListActionClick
implements DialogInterface.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    public final ArrayList items;

    public ListActionClick(
        int mode,
        MainActivity activity,
        ArrayList items
    ) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(
        DialogInterface dialog, int which
    ) {
        MainActivity activity = this.activity;
        ArrayList items = this.items;
        switch (this.mode) {
            default:
                UpdateQueue.startUpdateAll(
                    activity,
                    items
                );
                return;
            case 0:
                // UninstallQueue.queue is a static deque, so clearing it discards entries left
                // over from any earlier run.
                ArrayDeque uninstallQueue = UninstallQueue.queue;
                // Pre-sized to the number of items, because items is a Collection.
                ArrayList pairs = new ArrayList(
                    CollectionsKt.collectionSizeOrDefault(
                        items, 10
                    )
                );
                // Queue (package name, label) pairs for uninstalling.
                for (AppInfo app : (ArrayList<AppInfo>) items) {
                    String packageName = app.packageName;
                    String label = app.label;
                    Pair
                        entry = new Pair(
                            packageName,
                            label
                        );
                    pairs.add(entry);
                }
                uninstallQueue.clear();
                uninstallQueue.addAll(
                    pairs
                );
                UninstallQueue.processNext(activity, false);
                break;
        }
        // Reached only from mode 0; the default branch returns before this point.
        activity.selection.clear();
        activity.refreshList();
    }
}
