/*
 * One-shot detach listener: when its view leaves the window, it unregisters itself and removes
 * that view from BlurSupport.trackedViews.
 */
package app.sync;

import android.view.View;

import java.util.HashSet;

public final class DetachListener implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewAttachedToWindow(View v) {
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        HashSet tracked = BlurSupport.trackedViews;
        if (tracked.remove(v) && tracked.isEmpty()) {
            HashSet views = BlurSupport.trackedViews;
        }
    }
}
