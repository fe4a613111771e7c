/*
 * Applies new padding to two views. The header box gets the given top padding and keeps its left,
 * right and bottom padding. The list gets zero top padding and the given bottom padding, and keeps
 * its sides. If either view is null, run throws the same exception Kotlin raises for an unset
 * lateinit property, naming that view.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import io.github.xtratter.appshelf.MainActivity;

public final class HeaderPaddingUpdater implements Runnable {
    public final MainActivity activity;
    public final int topPadding;
    public final int bottomPadding;

    public HeaderPaddingUpdater(MainActivity activity, int topPadding, int bottomPadding) {
        this.activity = activity;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
    }

    @Override
    public final void run() {
        View header = this.activity.headerBox;
        if (header != null) {
            int paddingLeft = header.getPaddingLeft();
            // headerBox is read again before each later use, and each read is checked; every read
            // must find the view set.
            View headerForRight = this.activity.headerBox;
            if (headerForRight != null) {
                int paddingRight = headerForRight.getPaddingRight();
                View headerForBottom = this.activity.headerBox;
                if (headerForBottom != null) {
                    header.setPadding(paddingLeft, this.topPadding, paddingRight, headerForBottom.getPaddingBottom());
                    View list = this.activity.list;
                    if (list != null) {
                        // For example, topPadding 48 and bottomPadding 96 give the header a top of
                        // 48 and the list a top of 0 and a bottom of 96.
                        list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), this.bottomPadding);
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
