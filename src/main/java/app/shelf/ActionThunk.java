package app.shelf;

import android.app.AlertDialog;
import android.widget.EditText;

/**
 * Runs one deferred action on target, picked by kind; target must be the type that kind casts it
 * to.
 */
public final class ActionThunk implements k.a_2 {
    public final int kind;
    public final Object target;

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                ((AppRowView) target).invalidate();
                return c.g_2.c;
            case 1:
                ((EditText) target).setText("https://appshelf-sources.example/main/sources.json");
                return c.g_2.c;
            case 2:
                ((ShelfListAdapter) target).notifyDataSetChanged();
                return c.g_2.c;
            case 3:
                ((ShelfListAdapter) target).notifyDataSetChanged();
                return c.g_2.c;
            case 4:
                // Kind 4 returns the target's field a rather than c.g_2.c like the other kinds.
                return ((l.k_2) target).a;
            default:
                ((AlertDialog) target).dismiss();
                return c.g_2.c;
        }
    }

    public ActionThunk(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
