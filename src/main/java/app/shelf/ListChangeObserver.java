/*
 * Forwards each data-set change to ShelfUtilKt.updateSelectButton. It passes the item list, toggle
 * view, activity, holder, dialog and unchecked set captured at construction, so that function runs
 * again whenever the observed adapter reports a change.
 */
package app.shelf;

import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.util.HashSet;
import java.util.List;

public final class ListChangeObserver extends DataSetObserver {
    public final List items;
    public final TextView toggle;
    public final MainActivity activity;
    /**
     * Held through a Ref, so each call passes the holder itself and the callee can read whatever
     * list it currently holds.
     */
    public final Ref.ObjectRef shown;
    public final AlertDialog dialog;
    public final HashSet unchecked;

    public ListChangeObserver(List items, TextView toggle, MainActivity activity, Ref.ObjectRef shown, AlertDialog dialog, HashSet unchecked) {
        this.items = items;
        this.toggle = toggle;
        this.activity = activity;
        this.shown = shown;
        this.dialog = dialog;
        this.unchecked = unchecked;
    }

    @Override
    public final void onChanged() {
        ShelfUtilKt.updateSelectButton(this.items, this.toggle, this.activity, this.shown, this.dialog, this.unchecked);
    }
}
