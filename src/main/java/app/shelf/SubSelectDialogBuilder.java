/*
 * Fills a dialog body with a single option card built from counts fixed at construction, returning
 * Unit as a Kotlin Function1 requires.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

/**
 * Adds one card with the selection count. For example, selectedCount 3 and total 10 fill select_sub's
 * two arguments in that order. Tapping the card opens the save/restore dialog through mode 7.
 */
public final class SubSelectDialogBuilder implements Function1 {
    public final MainActivity activity;
    public final int selectedCount;
    public final int total;
    public final float scale;
    public final AlertDialog dialog;

    public SubSelectDialogBuilder(MainActivity activity, int selectedCount, int total, float scale, AlertDialog dialog) {
        this.activity = activity;
        this.selectedCount = selectedCount;
        this.total = total;
        this.scale = scale;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object arg) {
        LinearLayout root = (LinearLayout) arg;
        // Throws if the layout is null, before any string is looked up.
        Intrinsics.checkNotNullParameter(root, "b");
        int selectedCount = this.selectedCount;
        int total = this.total;
        MainActivity activity = this.activity;
        String subtitle = activity.getString(R.string.select_sub, selectedCount, total);
        Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
        // Both flags are false, so the card is never shown as active or as a warning.
        // BackupMenuAction mode 7 passes mode 2 to activity.runAction, which shows the
        // save/restore dialog.
        ShelfUtilKt.addOptionCard(activity, this.scale, this.dialog, root, R.string.select_title, subtitle, false, false, new BackupMenuAction(activity, 7));
        return Unit.INSTANCE;
    }
}
