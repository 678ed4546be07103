/*
 * Lets a view be dragged in any direction and dismissed with a swipe, while still reporting plain
 * taps. ACTION_DOWN records the raw start point and opens a VelocityTracker, but only when a
 * SwipeOwner exists. ACTION_MOVE switches on swiping once the drag passes touch slop, then moves
 * and fades the view. ACTION_UP animates a dismissal, animates a snap-back, or forwards a tap to
 * ClickTarget. A dismissal ends in animateCollapse, which shrinks the height through
 * SizeUpdateListener and CollapseListener. Owner callbacks are posted to a main-looper handler,
 * and the gesture fields are reset at the end of each gesture.
 */
package ad.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    public final View view;
    public final Object unused;
    public final ClickTarget target;
    public final SwipeOwner owner;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final long animationDuration;
    /**
     * Drag distance of the current gesture in raw pixels; it is also used to shift each incoming
     * event's local coordinates.
     */
    public float deltaX;
    public float deltaY;
    public float downX;
    public float downY;
    /**
     * True once a move passes touch slop; dismissal and snap-back on ACTION_UP require it.
     */
    public boolean swiping;
    /**
     * Set only between a down and its up or cancel, and only when owner is non-null; a null value
     * makes moves pass through.
     */
    public VelocityTracker velocityTracker;
    /**
     * Signed slop subtracted from the translation so the view moves from where slop was crossed
     * instead of jumping, e.g. slop 8 and deltaX 20 give translationX 12.
     */
    public int slopOffsetX;
    public int slopOffsetY;
    public final Handler handler;

    public interface ClickTarget {
        // called for a touch that did not swipe and ended inside the view bounds (with touch slop)
        void handleSwipedEmptySpace(float x, float y);
    }

    public interface SwipeOwner {
        void onSwipeStarted();

        void onSwipeCancelled();

        void onDismissed();
    }

    public SwipeDismissTouchListener(View view, Object unused, final ClickTarget target, SwipeOwner owner){
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        // The platform minimum fling speed is multiplied by 16, so only much faster flicks count
        // as flings.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.unused = null;
        this.target = target;
        this.owner = owner;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Shifts local coordinates by the last recorded drag; raw coordinates, which the
            // deltas use, are unaffected.
            event.offsetLocation(deltaX, deltaY);

            // Clamped to at least 1 so the fade and threshold math never divides by a zero size
            // before layout.
            int viewWidth = Math.max(view.getWidth(), 1);
            int viewHeight = Math.max(view.getHeight(), 1);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    if (owner != null) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                    // Returning false leaves the down to the view's own handling.
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    boolean handledEvent = false;
                    final float x = event.getX();
                    final float y = event.getY();
                    // These locals shadow the fields and measure the whole gesture from the raw
                    // down point.
                    if (owner != null && velocityTracker != null) {
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;

                        velocityTracker.addMovement(event);
                        // A unit of 1000 gives velocities in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        float absVelocityY = Math.abs(velocityY);
                        boolean dismiss = false;
                        // Integer halves: a view 300 pixels wide needs more than 150 pixels of
                        // horizontal drag, and only after swiping began.
                        if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                            dismiss = true;
                        }
                        // The fling test is the else branch of this vertical check only; !dismiss
                        // keeps a horizontal distance dismissal from being overwritten.
                        if (Math.abs(deltaY) > viewHeight / 2 && swiping) {
                            dismiss = true;
                        }
                        else if (!dismiss && (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                                || minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity)
                                && swiping) {
                            // dismiss only if flinging in the same direction as dragging on the faster axis
                            dismiss = absVelocityX >= absVelocityY ? velocityX < 0 == deltaX < 0 : velocityY < 0 == deltaY < 0;
                        }

                        if (dismiss) {
                            // dismiss
                            handledEvent = true;
                            // Flies the view out to twice its drag offset while fading it out; the
                            // height collapse starts only when this animation ends.
                            view.animate().translationX(deltaX * 2).translationY(deltaY * 2).alpha(0)
                                    .setDuration(animationDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            try {
                                                animateCollapse(SwipeDismissTouchListener.this);
                                            } catch (Throwable e) {
                                                CrashReporter.reportError(e);
                                            }
                                        }
                                    });
                        } else if (swiping) {
                            // Neither far nor fast enough: the view animates back to rest, and
                            // owner gets onSwipeCancelled after the animation.
                            handledEvent = true;
                            // cancel
                            view.animate().translationX(0).translationY(0).alpha(1).setDuration(animationDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            handler.post(new AdCallback() {
                                                @Override
                                                public void runTask() {
                                                    owner.onSwipeCancelled();
                                                }
                                            });
                                        }
                                    });
                        }
                        // The tracker goes back to the pool, and the field is cleared below so
                        // moves without a new down are ignored.
                        velocityTracker.recycle();
                    }
                    velocityTracker = null;

                    // A touch that neither dismissed nor snapped back counts as a tap.
                    if (!handledEvent && target != null) {
                        // check if X,Y position is inside the view bounds (with touch slop)
                        if (-touchSlop <= x
                                && x <= (viewWidth + touchSlop)
                                && -touchSlop <= y
                                && y <= (viewHeight + touchSlop)) {
                            // For example, with slop 8 and width 300, x from -8 to 308 qualifies;
                            // x and y are local coordinates after the shift at the top.
                            target.handleSwipedEmptySpace(x, y);
                            handledEvent = true;
                        }
                    }

                    // Resetting the shared state makes the next gesture start from zero, so the
                    // shift at the top becomes a no-op.
                    deltaX = 0;
                    deltaY = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                    return handledEvent;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // Only a gesture that opened a tracker is unwound; the view snaps back and
                    // owner gets onSwipeCancelled even if swiping never started.
                    if (owner != null && velocityTracker != null) {
                        view.animate().translationX(0).translationY(0).alpha(1).setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        handler.post(new AdCallback() {
                                            @Override
                                            public void runTask() {
                                                owner.onSwipeCancelled();
                                            }
                                        });
                                    }
                                });
                        velocityTracker.recycle();
                        velocityTracker = null;
                        deltaX = 0;
                        deltaY = 0;
                        downX = 0;
                        downY = 0;
                        swiping = false;
                    }
                    // Returning false lets the cancel reach the view's own handling too.
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Without an owner, or without a down that opened a tracker, moves pass
                    // through untouched.
                    if (owner == null || velocityTracker == null) {
                        return false;
                    }

                    // Records whether swiping was already on, so onSwipeStarted fires only when
                    // slop is first crossed.
                    boolean started = swiping;
                    velocityTracker.addMovement(event);
                    float deltaX = event.getRawX() - downX;
                    float deltaY = event.getRawY() - downY;
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        swiping = true;
                        slopOffsetX = (deltaX > 0 ? touchSlop : -touchSlop);
                        slopOffsetY = (deltaY > 0 ? touchSlop : -touchSlop);
                        // Stops parent views from intercepting the rest of the gesture.
                        view.getParent().requestDisallowInterceptTouchEvent(true);

                        // Cancel the view's own touch handling
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // The copy keeps the pointer index bits so it cancels the same pointer,
                        // and it is recycled right after use.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (event.getActionIndex()
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if (swiping) {
                        this.deltaX = deltaX;
                        this.deltaY = deltaY;
                        view.setTranslationX(deltaX - slopOffsetX);
                        view.setTranslationY(deltaY - slopOffsetY);
                        // Each axis fades linearly to half opacity at one view length of drag,
                        // e.g. deltaX 150 on width 300 gives 0.75, and with no vertical drag alpha
                        // is 0.75.
                        float fadeX = Math.max(0f, Math.min(1f, 1f - 0.5f * Math.abs(deltaX) / viewWidth));
                        float fadeY = Math.max(0f, Math.min(1f, 1f - 0.5f * Math.abs(deltaY) / viewHeight));
                        view.setAlpha(fadeX * fadeY);
                        if (!started) {
                            handler.post(new AdCallback() {
                                @Override
                                public void runTask() {
                                    owner.onSwipeStarted();
                                }
                            });
                        }
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } catch (Throwable e) {
            CrashReporter.reportError(e);
            return false;
        }
    }

    /**
     * Shrinks the dismissed view's height from its current value to 1 pixel over the short
     * animation time. SizeUpdateListener applies each frame, and CollapseListener restores the
     * view and reports onDismissed. Does nothing without an owner.
     */
    public static void animateCollapse(final SwipeDismissTouchListener listener) {
        if (listener.owner != null) {
            // Both listeners share this params object, so the per-frame edits and the final
            // restore act on the same instance.
            final ViewGroup.LayoutParams params = listener.view.getLayoutParams();

            // Captured before animating so CollapseListener can restore the full height
            // afterwards.
            int originalHeight = listener.view.getHeight();

            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(listener.animationDuration);

            animator.addListener(new CollapseListener(listener, params, originalHeight));

            animator.addUpdateListener(new SizeUpdateListener(listener, params));

            animator.start();
        }
    }

}
