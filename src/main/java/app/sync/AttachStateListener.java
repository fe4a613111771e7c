package app.sync;

import android.view.View;

import app.util.Checks;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final PreDrawListener listener;

    public AttachStateListener(PreDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // The pre-draw listener is registered only while the view is attached. Detaching removes
        // it from that window's observer.
        Checks.checkParameter(view, "v");
        view.getViewTreeObserver().addOnPreDrawListener(this.listener);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        Checks.checkParameter(view, "v");
        view.getViewTreeObserver().removeOnPreDrawListener(this.listener);
    }
}
