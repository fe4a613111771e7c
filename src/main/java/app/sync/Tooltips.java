/*
 * Holds shared tooltip state and view-tree helpers. attachTooltip installs a LongClickTooltip,
 * which reads styleSupplier and replaces currentPopup on each press. findTallestScrollable
 * searches the visible views recursively, and wrapWithEdgeBands moves a view into a new
 * EdgeBandLayout at the same place in its parent.
 */
package app.sync;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import app.shelf.DefaultValueFactory;



import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

public abstract class Tooltips {
    /**
     * The one open tooltip, if any; LongClickTooltip dismisses it before showing a new one.
     */
    public static PopupWindow currentPopup;
    public static Function0 styleSupplier = new DefaultValueFactory(6);

    public static void attachTooltip(View view, int titleRes, int subtitleRes) {
        // Both strings are resolved once here, so the listener keeps fixed text rather than
        // resource ids.
        String title = view.getContext().getString(titleRes);
        String subtitle = view.getContext().getString(subtitleRes);
        view.setOnLongClickListener(new LongClickTooltip(title, subtitle));
    }

    // Walks the visible view tree and keeps the tallest ScrollView or AbsListView in the holder
    public static final void findTallestScrollable(Ref.ObjectRef holder, View view) {
        // A view that is not VISIBLE is skipped together with all its descendants.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ScrollView || view instanceof AbsListView) {
            if (holder.element != null) {
                int height = ((ViewGroup) view).getHeight();
                Object current = holder.element;
                // Only a strictly taller view replaces the holder, so on equal heights the first
                // one met in depth-first order stays.
                if (height > ((View) current).getHeight()) {
                    holder.element = view;
                }
            } else {
                holder.element = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                // Recursion continues into a match's children, so a taller scrollable nested
                // inside it can still win.
                findTallestScrollable(holder, child);
            }
        }
    }

    public static EdgeBandLayout wrapWithEdgeBands(View target, float bandDp, int surfaceColor, int borderColor) {
        ViewGroup parentGroup = null;
        ViewParent viewParent = target.getParent();
        if (viewParent instanceof ViewGroup) {
            parentGroup = (ViewGroup) viewParent;
        }
        if (parentGroup == null) {
            return null;
        }
        // Index and layout params are taken before removal so that the wrapper fills the exact
        // slot the target left.
        int index = parentGroup.indexOfChild(target);
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        // Removing the target first is required, since a view that still has a parent cannot be
        // added to the wrapper.
        parentGroup.removeView(target);
        Context context = target.getContext();
        EdgeBandLayout edge = new EdgeBandLayout(context, surfaceColor, borderColor);
        int band = (int) (target.getResources().getDisplayMetrics().density * bandDp);
        edge.setTopBand(band);
        edge.setBottomBand(band);
        edge.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parentGroup.addView(edge, index, layoutParams);
        return edge;
    }
}
