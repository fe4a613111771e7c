/*
 * An animator update listener that sets the wrapped GradientDrawable's corner radius on each
 * frame. The animator must produce Float values, because the animated value is cast to Float.
 */
package app.sync;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

/** Sets the drawable's corner radius to the animated value. */
public final class CornerRadiusUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final GradientDrawable drawable;

    public CornerRadiusUpdater(GradientDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.drawable.setCornerRadius(((Float) animation.getAnimatedValue()).floatValue());
    }
}
