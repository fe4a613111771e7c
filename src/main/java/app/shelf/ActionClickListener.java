/*
 * Adapts a Kotlin no-argument function to an Android click listener. Each click ignores the
 * clicked view and invokes the stored action exactly once, whatever mode was given.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Function0 action;

    public ActionClickListener(Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Function0 action = this.action;
        // Every branch, default included, invokes the action once and returns, so any mode value
        // is accepted.
        switch (mode) {
            case 0:
                action.invoke();
                return;
            case 1:
                action.invoke();
                return;
            case 2: {
                action.invoke();
                return;
            }
            default: {
                action.invoke();
                return;
            }
        }
    }
}
