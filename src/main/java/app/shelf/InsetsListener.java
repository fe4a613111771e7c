/*
 * Pads MainActivity's top bar, and on newer systems its list, to make room for system insets each
 * time window insets are dispatched. The bottom inset is stored on the activity. The top bar gets
 * 12 dp at each side and 8 dp below the top inset, and applyBottomInset is called last. On Android
 * R and later the insets cover system bars plus the display cutout, and the list also takes the
 * left and right insets. Older versions read the system window insets and leave the list
 * unchanged. The insets are returned as received.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;

public final class InsetsListener
implements View.OnApplyWindowInsetsListener {

    public final MainActivity activity;

    public InsetsListener(
        MainActivity activity
    ) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(
        View unused, WindowInsets ins
    ) {
        Intrinsics.checkNotNullParameter(unused, "<unused var>");
        Intrinsics.checkNotNullParameter(ins, "ins");
        // getInsets with a Type mask exists only from API 30, so older devices use the
        // getSystemWindowInset getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemIns = ins.getInsets(
                WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
            );
            Intrinsics.checkNotNullExpressionValue(systemIns, "getInsets(...)");
            // Stored on the activity before applyBottomInset is called at the end of this method.
            this.activity.bottomInset = systemIns.bottom;
            View topBar = this.activity.topBar;
            // topBar and list must be assigned before insets are dispatched; otherwise Kotlin's
            // uninitialized-property exception is thrown here.
            if (topBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("topBar");
                throw null;
            }
            // At density 2, with a 24 px top inset and no side insets, the padding becomes left
            // 24, top 40, right 24 and bottom 0.
            topBar.setPadding(
                ((int) Palette.dpToPx(this.activity, 12.0f))
                    + systemIns.left,
                systemIns.top
                    + ((int) Palette.dpToPx(this.activity, 8.0f)),
                ((int) Palette.dpToPx(this.activity, 12.0f))
                    + systemIns.right,
                0
            );
            View list = this.activity.list;
            if (list == null) {
                Intrinsics.throwUninitializedPropertyAccessException("list");
                throw null;
            }
            View topSource = this.activity.list;
            if (topSource == null) {
                Intrinsics.throwUninitializedPropertyAccessException("list");
                throw null;
            }
            int paddingTop = topSource.getPaddingTop();
            int paddingRight = systemIns.right;
            View bottomSource = this.activity.list;
            if (bottomSource == null) {
                Intrinsics.throwUninitializedPropertyAccessException("list");
                throw null;
            }
            // Only the horizontal insets are applied to the list; its vertical padding is kept.
            list.setPadding(
                systemIns.left,
                paddingTop,
                paddingRight,
                bottomSource.getPaddingBottom()
            );
        } else {
            // This path includes no cutout insets, and no side insets are added to the top bar's
            // padding.
            int topInset = ins.getSystemWindowInsetTop();
            this.activity.bottomInset = ins.getSystemWindowInsetBottom();
            View topBar = this.activity.topBar;
            if (topBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("topBar");
                throw null;
            }
            topBar.setPadding(
                (int) Palette.dpToPx(this.activity, 12.0f),
                topInset
                    + ((int) Palette.dpToPx(this.activity, 8.0f)),
                (int) Palette.dpToPx(this.activity, 12.0f),
                0
            );
        }
        this.activity.applyBottomInset();
        // Returning ins unconsumed lets child views receive the same insets.
        return ins;
    }
}
