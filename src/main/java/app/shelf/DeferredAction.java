/*
 * Runs one of three deferred tasks chosen by kind, casting target to the type that task expects.
 * Kind 0 loads NoteStore from a Context and swallows any Throwable. Kind 1 dismisses a tooltip
 * popup only while it is still Tooltips.currentPopup, and then clears that field. Any other kind
 * looks for the tallest scrollable view under a window's decor view and wraps it in 12-unit edge
 * bands set to dissolve.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import app.sync.EdgeBandLayout;
import app.sync.Tooltips;


public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                try {
                    NoteStore.instance.load(context);
                    return;
                } catch (Throwable unused) {
                    return;
                }
            case 1:
                PopupWindow popup = (PopupWindow) this.target;
                // The identity check leaves alone a popup that has since replaced this one as
                // currentPopup.
                if (Tooltips.currentPopup == popup) {
                    PopupWindow popupWindow = Tooltips.currentPopup;
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    Tooltips.currentPopup = null;
                    return;
                }
                return;
            default:
                Window window = (Window) this.target;
                View decorView = window.getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                Ref.ObjectRef tallest = new Ref.ObjectRef();
                Tooltips.findTallestScrollable(tallest, decorView);
                View scrollable = (View) tallest.element;
                // The wrap is skipped when nothing was found or the view has zero height.
                if (!(scrollable != null && scrollable.getHeight() > 0)) {
                    scrollable = null;
                }
                if (scrollable != null) {
                    EdgeBandLayout band = Tooltips.wrapWithEdgeBands(scrollable, 12.0f, 0, 0);
                    if (band != null) {
                        band.setDissolve(true);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
