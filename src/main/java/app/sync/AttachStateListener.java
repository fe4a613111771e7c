/*
 * Keeps a pre-draw listener registered on a view's tree observer only while that view is attached
 * to a window.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;


public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final PreDrawListener listener;

    public AttachStateListener(PreDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        view.getViewTreeObserver().addOnPreDrawListener(this.listener);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        // Removing on detach pairs with the add above, so the listener is not left on the observer
        // after the view leaves its window.
        view.getViewTreeObserver().removeOnPreDrawListener(this.listener);
    }
}
