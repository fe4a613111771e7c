/*
 * Wraps one deferred UI action as a Kotlin no-argument function: kind picks what invoke does to
 * target, and target must be of the type that kind casts it to, or invoke throws
 * ClassCastException.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.widget.EditText;

public final class ActionThunk implements Function0 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke() {
        // Any kind outside 0 to 4 falls to default, which treats target as an AlertDialog and
        // dismisses it.
        switch (kind) {
            case 0:
                ((AppRowView) target).invalidate();
                return Unit.INSTANCE;
            case 1:
                ((EditText) target).setText("https://appshelf-sources.example/main/sources.json");
                return Unit.INSTANCE;
            case 2:
                ((ShelfListAdapter) target).notifyDataSetChanged();
                return Unit.INSTANCE;
            case 3:
                ((ShelfListAdapter) target).notifyDataSetChanged();
                return Unit.INSTANCE;
            case 4:
                // Kind 4 returns the target's field element rather than Unit like the other kinds.
                return ((Ref.BooleanRef) target).element;
            default:
                ((AlertDialog) target).dismiss();
                return Unit.INSTANCE;
        }
    }

    public ActionThunk(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
