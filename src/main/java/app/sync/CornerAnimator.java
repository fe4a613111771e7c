package app.sync;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.WeakHashMap;

/**
 * Tracks at most one running radius animation per view; weak keys let detached, unreferenced views
 * be collected.
 */
public abstract class CornerAnimator {
    public static final WeakHashMap<View, ValueAnimator> animators = new WeakHashMap<>();

    public static final void animateCornerRadius(View view, GradientDrawable gradientDrawable, float f, float f2, long j, boolean z) {
        ValueAnimator valueAnimator = animators.get(view);
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        float cornerRadius = gradientDrawable.getCornerRadius();
        // The start value is the lower of f and the current radius. For example, with f 20 and
        // current 8, it animates from 8.
        if (!(cornerRadius > f)) {
            f = cornerRadius;
        }
        ValueAnimator ofFloat = ValueAnimator.ofFloat(f, f2);
        ofFloat.setDuration(j);
        ofFloat.setInterpolator(z ? new OvershootInterpolator(2.2f) : new DecelerateInterpolator());
        ofFloat.addUpdateListener(new SyncStats(gradientDrawable));
        ofFloat.start();
        animators.put(view, ofFloat);
    }
}
