/*
 * Animates a GradientDrawable's corner radius for a view, keeping at most one running animator per
 * view in a static map. A new request cancels that view's previous animator before starting its
 * own. Each animation update goes to a CornerRadiusUpdater wrapping the drawable.
 */
package app.sync;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.WeakHashMap;

public abstract class CornerAnimator {
    public static final WeakHashMap<View, ValueAnimator> animators = new WeakHashMap<>();

    public static final void animateCornerRadius(View view, GradientDrawable gradientDrawable, float start, float end, long duration, boolean overshoot) {
        // The map holds views weakly, so an entry disappears once its view is garbage collected.
        ValueAnimator running = animators.get(view);
        if (running != null) {
            running.cancel();
        }
        float cornerRadius = gradientDrawable.getCornerRadius();
        // The start value is the lower of start and the current radius. For example, with start 20 and
        // current 8, it animates from 8.
        if (!(cornerRadius > start)) {
            start = cornerRadius;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        // The overshoot interpolator passes end and settles back; otherwise the change slows as it
        // nears end.
        animator.setInterpolator(overshoot ? new OvershootInterpolator(2.2f) : new DecelerateInterpolator());
        animator.addUpdateListener(new CornerRadiusUpdater(gradientDrawable));
        animator.start();
        animators.put(view, animator);
    }
}
