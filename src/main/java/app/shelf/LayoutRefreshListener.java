/*
 * Layout-change listener that asks the main activity to recompute its layout whenever the watched
 * view's layout changes. Every mode makes the same updateLayout call, and the bounds passed to the
 * callback are ignored.
 */
package app.shelf;

import android.view.View;

import io.github.xtratter.appshelf.MainActivity;

public final class LayoutRefreshListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final MainActivity activity;
    public LayoutRefreshListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.updateLayout();
                return;
            case 1:
                activity.updateLayout();
                return;
            default:
                activity.updateLayout();
                return;
        }
    }
}
