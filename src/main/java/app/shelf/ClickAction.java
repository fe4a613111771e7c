/*
 * Handles clicks for two unrelated actions selected by mode, casting value, target and extra
 * differently for each. Mode 0 switches the haptic engine: it sets Haptics.mode, saves the mode's
 * name under "haptics_engine", refreshes a status text, plays a tap and posts an OpenStateRunnable
 * on the activity's handler 220 ms later. Any other mode toggles a whole group of apps in a set of
 * selected package names and then asks a ShelfListAdapter to redraw.
 */
package app.shelf;

import kotlin.jvm.internal.Ref;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.HapticMode;
import app.sync.Haptics;
import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.util.HashSet;

public final class ClickAction implements View.OnClickListener {

    public final int mode;

    public final Serializable value;

    public final Object target;

    public final Object extra;

    public ClickAction(
        Serializable value,
        Object target,
        Object extra,
        int mode
    ) {
        this.mode = mode;
        this.value = value;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(
        View view
    ) {
        Object target = this.target;
        Object extra = this.extra;
        Object value = this.value;
        switch (this.mode) {
            default: {
                // The group's AppInfo list is read from the Ref.ObjectRef when the click happens,
                // so it reflects whatever the holder contains at that moment.
                Ref.ObjectRef holder =
                    (Ref.ObjectRef) value;
                HashSet ids = (HashSet) extra;
                // Deselect the whole group if any member is selected, otherwise select all of it.
                boolean anySelected = false;
                for (AppInfo member : (Iterable<AppInfo>) holder.element) {
                    if (ids.contains(member.packageName)) {
                        anySelected = true;
                        break;
                    }
                }
                // For example, a group {a, b} with only a selected loses both; with neither
                // selected, both are added. An empty group changes nothing, but the adapter is
                // still notified.
                if (anySelected) {
                    for (AppInfo item : (Iterable<AppInfo>) holder.element) {
                        String pkgName =
                            item.packageName;
                        ids.remove(pkgName);
                    }
                    ((ShelfListAdapter) target).notifyDataSetChanged();
                    break;
                }
                for (AppInfo item : (Iterable<AppInfo>) holder.element) {
                    ids.add(
                        item.packageName
                    );
                }
                ((ShelfListAdapter) target).notifyDataSetChanged();
                break;
            }
            case 0: {
                HapticMode mode = (HapticMode) value;
                MainActivity activity = (MainActivity) target;
                TextView hint = (TextView) extra;
                Haptics.mode = mode;
                // The preference write is skipped when Haptics.prefs or either editor step is
                // null, and the new mode then exists only in memory; apply writes asynchronously.
                SharedPreferences stored = Haptics.prefs;
                if (stored != null) {
                    SharedPreferences.Editor save = stored.edit();
                    if (save != null) {
                        SharedPreferences.Editor saved = save.putString(
                            "haptics_engine",
                            mode.name()
                        );
                        if (saved != null) {
                            saved.apply();
                        }
                    }
                }
                // The hint text is refreshed only after Haptics.mode has been set, and the tap is
                // played after that.
                ShelfUtilKt.setHapticsStatus(hint, activity);
                Haptics.performFeedback(HapticKind.TAP);
                // OpenStateRunnable mode 0 runs 220 ms later on the activity's handler, after the
                // tap has started.
                activity.handler.postDelayed(
                    new OpenStateRunnable(
                        0
                    ),
                    220L
                );
                break;
            }
        }
    }
}
