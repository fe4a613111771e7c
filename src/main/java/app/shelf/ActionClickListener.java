package app.shelf;

import android.view.View;

import functions.Action;
import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Every mode runs the action exactly once. The mode only selects the branch.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Action action;

    public ActionClickListener(Action action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Action action = this.action;
        switch (mode) {
            case 0:
                action.call();
                return;
            case 1:
                action.call();
                return;
            case 2: {
                WeakReference reference = MainActivity.activityRef;
                action.call();
                return;
            }
            default: {
                WeakReference reference = MainActivity.activityRef;
                action.call();
                return;
            }
        }
    }
}
