/*
 * Long-click listener that runs the owner's DialogConfirmTask and returns true, which marks the
 * long press as consumed so no normal click follows it.
 */
package app.shelf;

import android.view.View;

public final class LongClickHandler implements View.OnLongClickListener {
    public final DialogConfirmTask owner;
    public LongClickHandler(DialogConfirmTask owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(View v) {
        owner.invoke();
        return true;
    }
}
