package app.sync;

import kotlin.jvm.functions.Function0;

import android.view.ViewTreeObserver;

/** Runs its action before each draw and lets the draw go on. */
public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final Function0 action;

    public PreDrawListener(Function0 action) {
        this.action = action;
    }

    @Override
    public final boolean onPreDraw() {
        this.action.invoke();
        return true;
    }
}
