package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

/**
 * Adds one card with the selection count. For example, position 3 and total 10 fill select_sub's
 * two arguments in that order. Tapping the card opens the save/restore dialog through mode 7.
 */
public final class SubSelectDialogBuilder implements Function1 {
    public final MainActivity activity;
    public final int position;
    public final int total;
    public final float scale;
    public final AlertDialog dialog;

    public SubSelectDialogBuilder(MainActivity mainActivity, int i, int i2, float f, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.position = i;
        this.total = i2;
        this.scale = f;
        this.dialog = alertDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        LinearLayout b = (LinearLayout) obj;
        Intrinsics.checkNotNullParameter(b, "b");
        int i = this.position;
        int i2 = this.total;
        MainActivity mainActivity = this.activity;
        String string = mainActivity.getString(R.string.select_sub, new Object[]{i, i2});
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        ShelfUtilKt.addOptionCard(mainActivity, this.scale, this.dialog, b, R.string.select_title, string, false, false, new BackupMenuAction(mainActivity, 7));
        return Unit.INSTANCE;
    }
}
