/*
 * Per-frame listener for the collapse animation. It copies the animator's current integer value,
 * which is an Integer because animateCollapse uses ofInt, into the shared layout params' height
 * and reapplies them so the view shrinks. Errors go to CrashReporter.
 */
package ad.controller;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public class SizeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SwipeDismissTouchListener owner;
    public final ViewGroup.LayoutParams params;

    public SizeUpdateListener(SwipeDismissTouchListener owner, ViewGroup.LayoutParams params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        try {
            params.height = (Integer) valueAnimator.getAnimatedValue();
            owner.view.setLayoutParams(params);

        } catch (Throwable e) {
            CrashReporter.reportError(e);
        }
    }
}
