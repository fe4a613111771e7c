/*
 * Forwards every touch event to Haptics.touchCallback when one is set, then plays this kind's
 * feedback when a press is released inside the view.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

import android.view.MotionEvent;
import android.view.View;

import app.shelf.DispatchCallback;

public final class HapticTouchListener implements View.OnTouchListener {
    public final HapticKind kind;

    public HapticTouchListener(HapticKind kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DispatchCallback dispatchCallback = Haptics.touchCallback;
        if (dispatchCallback != null) {
            Intrinsics.checkNotNull(view);
            Intrinsics.checkNotNull(motionEvent);
            dispatchCallback.invoke(view, motionEvent);
        }
        // A release counts only while the view is still pressed and the pointer lies within its
        // local bounds, so dragging off before lifting stays silent.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && view.isPressed() && motionEvent.getX() >= 0.0f && motionEvent.getY() >= 0.0f && motionEvent.getX() <= ((float) view.getWidth()) && motionEvent.getY() <= ((float) view.getHeight())) {
            Haptics.performFeedback(this.kind);
            return false;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
