/*
 * Runs one action on an app of the list when invoked as a Kotlin Function0, picking the action by
 * kind. Kinds 0 and 2 open the store page, 1 launches the app, 3 opens its system details screen,
 * 4 toggles it in the hidden set and 5 uninstalls it through UninstallQueue. Any other kind copies
 * the package name to the clipboard. Every branch returns Unit. The activity serves both as the
 * Context for intents and toasts and as the holder of the account whose hidden set is changed.
 */
package app.shelf;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-app action chosen by kind; kinds 0 and 2 both open the store.
 */
public final class AppActionTask implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final AppInfo item;
    public AppActionTask(MainActivity activity, AppInfo item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        final AppInfo info = this.item;
        final MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                ShelfUtilKt.openInStore(mainActivity, info);
                return Unit.INSTANCE;
            case 1:
                // This is null when the package has no launcher activity.
                Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(info.packageName);
                if (launchIntent != null) {
                    // A package with no launch intent does nothing.
                    mainActivity.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return Unit.INSTANCE;
            case 2:
                ShelfUtilKt.openInStore(mainActivity, info);
                return Unit.INSTANCE;
            case 3:
                try {
                    // The package: URI picks the app whose details screen opens, for example
                    // "package:com.example.app".
                    mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:".concat(info.packageName))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // Shown when no activity handles the app details settings screen.
                    Toast.makeText(mainActivity, R.string.no_store, Toast.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
            case 4:
                final String packageName = info.packageName;
                mainActivity.getClass();
                Intrinsics.checkNotNullParameter(packageName, "pkg");
                // Toggles the package in the hidden set by building a new set and never editing
                // the one returned.
                final Set hidden = mainActivity.getAccount().getHidden();
                LinkedHashSet updated;
                // Removing when present and adding when absent makes a second tap undo the first.
                if (hidden.contains(packageName)) {
                    // Sized from the current count so the copy needs no rehash.
                    final int capacity = MapsKt.mapCapacity(hidden.size());
                    final LinkedHashSet remaining = new LinkedHashSet<>(capacity);
                    boolean keep = true;
                    // Copies every entry except the first one equal to the package, keeping their
                    // order.
                    for (final Object next : hidden) {
                        if (keep && Intrinsics.areEqual(next, packageName)) {
                            keep = false;
                        } else {
                            keep = true;
                        }
                        if (keep) {
                            remaining.add(next);
                        }
                    }
                    updated = remaining;
                } else {
                    // One slot more than the current count, for the package being added.
                    final int capacity = MapsKt.mapCapacity(hidden.size() + 1);
                    final LinkedHashSet<Object> extended = new LinkedHashSet<>(capacity);
                    extended.addAll(hidden);
                    // A newly hidden package goes last, after all earlier hidden ones.
                    extended.add(packageName);
                    updated = extended;
                }
                // The whole new set is handed to the activity; the set read from the account is
                // never changed.
                mainActivity.setHidden(updated);
                return Unit.INSTANCE;
            case 5:
                UninstallQueue.uninstall(mainActivity, info.packageName, info.label);
                return Unit.INSTANCE;
            default:
                // The label becomes the clip's label and the package name its text; the toast then
                // confirms the copy.
                mainActivity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(info.label, info.packageName));
                Toast.makeText(mainActivity, R.string.copied, Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
        }
    }
}
