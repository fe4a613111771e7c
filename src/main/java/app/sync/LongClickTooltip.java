/*
 * Shows a two-line tooltip bubble when a view is long-pressed. The handler first closes any popup
 * recorded in Tooltips.currentPopup. It then builds a rounded bubble styled by a fresh
 * TooltipStyle from Tooltips.styleSupplier, measures it, and places it above the view, or below
 * when that is too near the top. The new popup becomes Tooltips.currentPopup, a tick haptic plays,
 * and a DeferredAction holding the popup is posted to run 5000 ms later.
 */
package app.sync;

import app.shelf.DeferredAction;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class LongClickTooltip implements View.OnLongClickListener {
    public final String subtitle;

    public final String title;

    public LongClickTooltip(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public final boolean onLongClick(View v) {
        String titleText = this.title;
        String subtitleText = this.subtitle;
        // Only one tooltip is shown at a time
        PopupWindow current = Tooltips.currentPopup;
        if (current != null) {
            current.dismiss();
        }
        Tooltips.currentPopup = null;
        Context ctx = v.getContext();
        // The supplier is invoked on every long press and its result is cast, so it must return a
        // TooltipStyle.
        TooltipStyle style = (TooltipStyle) Tooltips.styleSupplier.invoke();
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout bubble = new LinearLayout(ctx);
        bubble.setOrientation(LinearLayout.VERTICAL);
        // Sizes are dp values multiplied by density and truncated to whole pixels.
        bubble.setPadding((int) (16.0f * density), (int) (12.0f * density), (int) (16.0f * density), (int) (14.0f * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(style.cornerRadiusDp * density);
        background.setColor(style.backgroundColor);
        int strokeColor = style.strokeColor;
        // A fully transparent stroke color means no border; otherwise the border is at least 1px,
        // even on densities below 1.
        if (Color.alpha(strokeColor) > 0) {
            int strokePx = (int) (1.0f * density);
            background.setStroke(strokePx < 1 ? 1 : strokePx, strokeColor);
        }
        bubble.setBackground(background);
        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(titleText);
        tvTitle.setTextSize(15.0f);
        tvTitle.setTextColor(style.titleColor);
        tvTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bubble.addView(tvTitle);
        TextView tvSubtitle = new TextView(ctx);
        tvSubtitle.setText(subtitleText);
        tvSubtitle.setTextSize(14.0f);
        tvSubtitle.setTextColor(style.subtitleColor);
        tvSubtitle.setLineSpacing(0.0f, 1.15f);
        tvSubtitle.setPadding(0, (int) (4.0f * density), 0, 0);
        bubble.addView(tvSubtitle);
        int targetBubbleWidth = v.getRootView().getWidth() - ((int) (32.0f * density));
        int maxWidth = (int) (360.0f * density);
        // Example: a 1080px root at density 3 gives 1080 minus 96 = 984, which is below the 1080px
        // cap, so the bubble may be 984px wide.
        int bubbleWidth = targetBubbleWidth > maxWidth ? maxWidth : targetBubbleWidth;
        // The width is at most bubbleWidth. The height is unspecified, so the text
        // sets the height.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(bubbleWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        // Measured width, WRAP_CONTENT height, and not focusable.
        PopupWindow popupWindow = new PopupWindow(bubble, bubble.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A transparent window background leaves only the bubble's own rounded drawable visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(10 * density);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int screenWidth = v.getRootView().getWidth();
        int edgeMarginPx = (int) (16.0f * density);
        // Center the bubble over the view, kept inside the screen margins
        int centerX = (loc[0] + (v.getWidth() / 2)) - (bubble.getMeasuredWidth() / 2);
        int maxX = screenWidth - bubble.getMeasuredWidth() - edgeMarginPx;
        // When the bubble is wider than the screen minus both margins, maxX is raised to the
        // margin. coerceIn then gets a valid range, and the bubble pins to the left margin.
        if (maxX < edgeMarginPx) {
            maxX = edgeMarginPx;
        }
        int showX = RangesKt.coerceIn(centerX, edgeMarginPx, maxX);
        // Prefer above the view; fall back to below when too close to the top
        int showY = (loc[1] - bubble.getMeasuredHeight()) - ((int) (10.0f * density));
        // Example at density 2: a view at y 200 with a 150px bubble gives 200 minus 150 minus 20 =
        // 30. That is not above the 80px limit, so the bubble goes 20px below the view.
        if (showY <= ((int) (40.0f * density))) {
            showY = loc[1] + v.getHeight() + ((int) (10.0f * density));
        }
        // With no gravity, x and y are offsets from the top-left of the window.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, showX, showY);
        Tooltips.currentPopup = popupWindow;
        Haptics.performFeedback(HapticKind.TICK);
        v.postDelayed(new DeferredAction(1, popupWindow), 5000);
        // Returning true consumes the long press.
        return true;
    }
}
