package ad.controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import ads.core.ErrorCode;
import app.playback.PlaybackSession;
import app.playback.model.PlaybackType;
import app.ui2.AdContainerLayout;
import errors.LoadException;
import util.ListQueue;

/**
 * The ad's movie view. It holds the video stack (containerDefault), tells its subclass when it is
 * shown or hidden and when its window regains focus, and measures how much of it is on screen.
 * PlayerCallbacks is the movie subclass.
 */
public abstract class AdSurface extends FrameLayout {
    public final PlaybackSession session;
    /**
     * Guards visible between the view callbacks and getVisibleRatio.
     */
    public final Object lock = new Object();
    /** Whether the view is shown; written by onVisibilityUpdated under lock. */
    public boolean visible;
    public final Handler handler;
    /** Holds the poster image, the video, the freeze-frame and the spinner (see PlaybackEvents). */
    public final AdContainerLayout containerDefault;
    /** Overlay views already registered as friendly obstructions, held weakly. */
    public final ListQueue<View> obstructionViews = new ListQueue<>();

    public AdSurface(Context context, PlaybackSession session) {
        super(context);
        this.session = session;
        // Bound to the main looper, so posted work runs on the UI thread whichever thread built
        // the view.
        this.handler = new Handler(Looper.getMainLooper());
        this.containerDefault = new AdContainerLayout(context, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(containerDefault, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * The view for a prepared session: a movie view for the movie players. A session that is not
     * a movie has no view here.
     */
    public static AdSurface create(Context context, AdEnvironment environment, PlaybackSession session, ViewListener host,
                                   boolean autoPlay) throws LoadException {
        // Only NOT_MOVIE is refused; every other playback type gets a PlayerCallbacks.
        if (session.playbackType == PlaybackType.NOT_MOVIE) {
            throw new LoadException(ErrorCode.UNSUPPORTED_AD_KIND, "no view for " + session.playbackType, null);
        }
        return new PlayerCallbacks(context, environment, session, host, autoPlay);
    }

    /**
     * The share of the view that is on screen, 0 to 1: 0 while hidden, else the visible part of
     * its rectangle over its whole area.
     */
    public double getVisibleRatio() {
        synchronized (lock) {
            // Only the flag is read under the lock. The geometry below is measured outside it.
            if (!visible) {
                return 0;
            }
        }
        // Done in double so width times height can't overflow int. For example, a 400x300 view
        // with 400x150 on screen gives 0.5.
        double area = (double) getWidth() * getHeight();
        Rect rect = new Rect();
        // A zero-size view or one wholly off screen reports 0, which also avoids dividing by zero.
        if (area <= 0 || !getGlobalVisibleRect(rect)) {
            return 0;
        }
        return AdViewHelper.getArea(rect) / area;
    }

    /** True while the surface sits in a full-screen layout (an overlay that an AdLayout owns). */
    public boolean isFullScreen() {
        ViewParent parent = getParent();
        return parent instanceof AdOverlayView && ((AdOverlayView) parent).lifecycle != null;
    }

    /** Leaves the full-screen layout; ExitFullScreenTask puts the surface back in the inline overlay. */
    public void exitFullScreen() {
        AdViewHelper.removeFromParent(this);
    }

    /** Whether the device turns the screen with its rotation (the system auto-rotate setting). */
    public boolean isAutoRotate() {
        // Reads 0, meaning off, when the setting is absent.
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * The movie players have no seek (PlayerControl plays, pauses, stops and replays from the
     * start), so the position stays where it is; AdViewController still reports the SEEK.
     */
    public void seekTo(int positionMs) {
    }

    /** A seek was asked for while not playing: re-evaluates playback and pushes the progress. */
    public void notifySeek() {
        updatePlayback();
    }

    /** The host lets the view go: it leaves its container, which stops the player. */
    public void detach() {
        AdViewHelper.removeFromParent(this);
    }

    /** Frees the player and leaves the container. */
    public void release() {
        pausePlayer();
        AdViewHelper.removeFromParent(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passes false rather than isAttachedToWindow(), which still reports true during
        // onDetachedFromWindow.
        updateVisibility(false);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateVisibility(isAttachedToWindow());
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateVisibility(isAttachedToWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            onFocusGained();
        }
    }

    /** Calls onVisibilityUpdated when being shown (attached, in a visible window, shown) changes. */
    private void updateVisibility(boolean attached) {
        // isShown also checks the ancestors' visibility, not just this view's.
        boolean shown = attached && getWindowVisibility() == View.VISIBLE && isShown();
        boolean changed;
        synchronized (lock) {
            // Only the comparison is locked. onVisibilityUpdated runs outside the lock and writes
            // visible itself, so it may take the lock.
            changed = shown != visible;
        }
        if (changed) {
            onVisibilityUpdated(shown);
        }
    }

    public abstract void updatePlayback();

    public abstract void onBufferingUpdate(int percent);

    public abstract void onVisibilityUpdated(boolean visible);

    public abstract boolean isMuted();

    public abstract void setMuted(boolean muted);

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaybackCompleted();

    public abstract boolean isPlaying();

    public abstract void prepare();

    public abstract void pausePlayer();

    public abstract void replay();

    public abstract void toggleHold();

    public abstract void onFocusGained();
}
