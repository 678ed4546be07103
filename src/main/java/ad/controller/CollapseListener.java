/*
 * Finishes the collapse animation started by SwipeDismissTouchListener.animateCollapse. When the
 * height animation ends, it resets the view's alpha, translation and height to their pre-swipe
 * values. It then tells the swipe owner about the dismissal on the main-thread handler. Errors go
 * to CrashReporter instead of propagating.
 */
package ad.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public class CollapseListener extends AnimatorListenerAdapter {
    public final SwipeDismissTouchListener owner;
    public final ViewGroup.LayoutParams params;
    public final int height;

    public CollapseListener(SwipeDismissTouchListener owner, ViewGroup.LayoutParams params, int height) {
        this.owner = owner;
        this.params = params;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            owner.view.setAlpha(1);
            owner.view.setTranslationX(0);
            owner.view.setTranslationY(0);
            params.height = height;
            owner.view.setLayoutParams(params);
            // Posting defers onDismissed to a later main-looper turn, after the view has been
            // fully reset.
            owner.handler.post(new AdCallback() {
                @Override
                public void runTask() {
                    owner.owner.onDismissed();
                }
            });
        } catch (Throwable e) {
            CrashReporter.reportError(e);
        }
    }
}
