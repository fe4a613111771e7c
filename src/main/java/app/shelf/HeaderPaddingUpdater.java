package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import io.github.xtratter.appshelf.MainActivity;

public final class HeaderPaddingUpdater implements Runnable {
    public final MainActivity activity;
    public final int topPadding;
    public final int bottomPadding;

    public HeaderPaddingUpdater(MainActivity mainActivity, int i, int i2) {
        this.activity = mainActivity;
        this.topPadding = i;
        this.bottomPadding = i2;
    }

    @Override
    public final void run() {
        // Only the top padding of headerBox changes. For the list, the top padding becomes 0 and
        // the bottom padding is set.
        View view = this.activity.headerBox;
        // headerBox and list must be set before this runs. A null view throws.
        if (view != null) {
            int paddingLeft = view.getPaddingLeft();
            View view2 = this.activity.headerBox;
            if (view2 != null) {
                int paddingRight = view2.getPaddingRight();
                View view3 = this.activity.headerBox;
                if (view3 != null) {
                    view.setPadding(paddingLeft, this.topPadding, paddingRight, view3.getPaddingBottom());
                    View view4 = this.activity.list;
                    if (view4 != null) {
                        view4.setPadding(view4.getPaddingLeft(), 0, view4.getPaddingRight(), this.bottomPadding);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("headerBox");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("headerBox");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("headerBox");
            throw null;
        }
    }
}
