/*
 * Keeps the view set that DetachListener prunes and checks whether a dialog's window can use
 * cross-window blur.
 */
package app.sync;

import android.app.AlertDialog;
import android.os.Build;
import android.view.WindowManager;

import java.util.HashSet;

public abstract class BlurSupport {
    public static final HashSet trackedViews;
    public static final float blurRadius;

    static {
        HashSet views = new HashSet<>();
        trackedViews = views;
        blurRadius = 56.0f;
    }

    /**
     * Needs API 31 or newer; the && short-circuits, so older devices never reach
     * isCrossWindowBlurEnabled.
     */
    public static boolean supports(AlertDialog dialog) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && dialog.getContext().getSystemService(WindowManager.class).isCrossWindowBlurEnabled();
    }
}
