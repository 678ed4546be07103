/*
 * Runs an ad's movie player as a state machine and turns player, view and focus callbacks into
 * state changes, tracking events, beacons, dispatcher tasks and measurement calls. The constructor
 * builds the player and leaves the state at IDLE; window attach, visibility or prepare() then move
 * it to PREPARING, and onMoviePrepared moves it to FIRST_FRAME_RENDERED. From there,
 * updatePlayback starts, pauses or resumes the movie based on visible ratio, suspension and the
 * autoplay block, and fires position-based tracking entries while playing. onMovieComplete fires
 * what is left, sends view-through and may request a replay, which onMoviePrepared and
 * updatePlayback then finish. Every host access casts it to AdController, and suspended and
 * visible are sometimes written under lock.
 */
package ad.controller;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import app.playback.PlaybackSession;
import app.ui2.PlaybackEvents;
import app.ui2.AdContainerLayout;
import media.player.MediaPlayerWrapper;
import media.player.PlayerControl;
import media.player.PlayerCore;
import media.player.VideoTextureView;
import app.adview.factory.DiskCacheEntry;
import ads.core.AdPauseTask;
import ads.core.AdResumeTask;
import ads.core.AdStartTask;
import ads.core.AdViewThroughTask;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.core.FiveAdHolder;
import app.verify.VerifiedResource;
import app.verify.VerifierRules;
import util.ReadResult;
import app.playback.model.PlaybackType;
import tracking.TrackingEntry;
import tracking.ViewabilityTracker;
import tracking.TrackingType;
import tracking.EventKind;
import tracking.Milestone;
import tracking.TrackingMode;
import ads.target.TargetId;
import ads.creative.Creative;
import creative.CreativeKind;
import errors.LoadException;

/**
 * Playback state machine and event callbacks for a movie ad view.
 *
 * This class receives low level player lifecycle callbacks and translates them into
 * controller actions such as updating state, firing tracking events and beacons, and
 * notifying the script bridge of the loaded creative.
 */
public class PlayerCallbacks extends AdSurface implements PlaybackEvents.ErrorReporter, PlayerControl.EventSink {
    /**
     * Appending the identity hash code makes the tag usually differ between instances, so logs
     * from several ad views can be told apart.
     */
    public final String logTag = PlayerCallbacks.class.getName() + System.identityHashCode(this);
    public final DebugLogger logger;
    /**
     * Compared and assigned by every callback below; IDLE right after construction.
     */
    public PlayerState state;
    public final PlayerControl player;
    /**
     * Used only when a player error's code invalidates the cache, to collect ads for the main
     * resource.
     */
    public final AdLookup lookup;
    /**
     * Every use casts this to AdController, so a host of any other type fails with
     * ClassCastException on first use.
     */
    public final ViewListener host;
    /**
     * While true, updatePlayback pauses a playing movie and will not start or resume one;
     * toggleHold flips it, onFocusGained and replay clear it.
     */
    public boolean suspended;
    /**
     * Starts muted; onMoviePrepared applies it with setVolume(!muted), so the flag and the volume
     * argument are always inverses.
     */
    public boolean muted = true;
    /**
     * Set from !autoPlay in the constructor and not changed here; while true no branch of
     * updatePlayback can start playback.
     */
    public boolean autoPlayBlocked;

    /**
     * Normal path is IDLE, PREPARING, FIRST_FRAME_RENDERED, PLAYING, PAUSED or PLAYBACK_COMPLETED;
     * replay goes PREPARING_FOR_REPLAY, PREPARED_FOR_REPLAY, PLAYING; ERROR is set only on player
     * errors.
     */
    public enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        FIRST_FRAME_RENDERED,
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED,
        PREPARING_FOR_REPLAY,
        PREPARED_FOR_REPLAY
    }

    /**
     * Anything thrown is reported rather than propagated, so a failure while collecting ads skips
     * both the ERROR state and the host failure call.
     */
    public final void onMoviePlayerError(ErrorInfo errorInfo) {
        try {
            if (errorInfo.code.invalidatesCache) {
                this.lookup.collectAdsFor(session.descriptor.mainResource);
            }
            // Once in ERROR, updatePlayback matches no transition branch and skips the position
            // loop, so nothing restarts playback.
            this.state = PlayerState.ERROR;
            ((AdController) this.host).failWithErrorCode(errorInfo, this.player.getCurrentPosition());
        } catch (Throwable th) {
            CrashReporter.reportError(th);
        }
    }

    /**
     * Only acts from PLAYING; a repeated completion callback, or one arriving while paused or
     * preparing, is ignored.
     */
    public void onMovieComplete(PlayerControl movieView) {
        if (this.state != PlayerState.PLAYING) {
            return;
        }
        this.state = PlayerState.PLAYBACK_COMPLETED;
        // The position at completion serves as the estimated movie duration in the warning below
        // and as the position for every event sent here.
        int position = this.player.getCurrentPosition();

        AdController adController = (AdController) host;
        PlaybackSession sessionData = adController.adData.get();
        if (sessionData == null) {
            // With the session gone, all completion work is skipped, but the state has already
            // moved to PLAYBACK_COMPLETED.
            adController.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), position);
            return;
        }

        // Fire the pending movie position events; warn when a threshold exceeds the movie duration
        for (TrackingEntry trackingEntry : adController.viewabilityTracker.entries) {
            if (trackingEntry.fired) {
                continue;
            }
            TargetId eventThreshold = trackingEntry.target;
            if (eventThreshold.type == TrackingType.MOVIE) {
                if (eventThreshold.kind == TrackingMode.MOVIE_POSITION) {
                    // Example: threshold 30000 ms, completion at 29500 ms, so the warning is
                    // logged, but the entry still fires with 29500 and is not lost.
                    if (position < eventThreshold.thresholdMs) {
                        trackingEntry.logger.logMessage(String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d", trackingEntry.id.toKey(), Long.valueOf(trackingEntry.target.thresholdMs), Long.valueOf(position)));
                    }
                    // Marking it fired first means any later pass over the entries skips it.
                    trackingEntry.fired = true;
                    trackingEntry.callback.onTrigger(position, trackingEntry.target);
                }
            }
        }

        // Send view-through event if not already sent
        if (!adController.viewThroughSent) {
            // The flag lives on the controller and is not cleared here, so a second completion
            // after a replay sends no second VT_100 beacon.
            adController.viewThroughSent = true;
            adController.sendEvent(adController.createEvent(EventKind.VIEW_THROUGH, position));
            adController.fireEventBeacons(Milestone.VT_100);
        }

        if (adController.fullscreenHost != null) {
            adController.fullscreenHost.showFullScreen();
        }

        // Notify event dispatcher of view-through completion
        FiveAdHolder dispatcher = adController.eventDispatcher;
        // The view-through task runs on the dispatcher's handler thread, not inside this player
        // callback.
        dispatcher.handler.post(new AdViewThroughTask(dispatcher));

        // Handle completion behavior based on creative configuration
        Creative slotConfig = adController.getSlotConfig();

        // Falls back to NONE when there is no slot config or it has no settings.
        CreativeKind creativeType;
        if (slotConfig != null && slotConfig.settings != null) {
            creativeType = slotConfig.settings.kind;
        } else {
            creativeType = CreativeKind.NONE;
        }

        // Chosen by declaration order: ordinal 1 replays with true, ordinal 2 with false, any
        // other ordinal does nothing, so reordering CreativeKind changes this behavior.
        int ordinal = creativeType.ordinal();
        if (ordinal == 1) {
            adController.replay(position, true);
        } else if (ordinal == 2) {
            adController.replay(position, false);
        }

        // Update ad overlay view with final dimensions
        if (adController.overlayView != null &&
                adController.overlayView.adView != null) {
            // The overlay is laid out again at its current size using the ad view's duration.
            int width = adController.overlayView.getWidth();
            int height = adController.overlayView.getHeight();
            int duration = adController.overlayView.adView.getDuration();
            adController.overlayView.layoutAssets(duration, width, height);
        }

        // Notify the measurement media events of view-through completion if available
        VerifiedResource verification = sessionData.verification;
        // Measurement reporting is optional; a missing verification or mediaEvents just ends the
        // method.
        if (verification == null) {
            return;
        }

        Object mediaEvents = verification.mediaEvents;
        if (mediaEvents == null) {
            return;
        }

        // Calls the VIEW_THROUGH rule on mediaEvents with a void return type; a failure is only
        // logged and does not fail the ad.
        ReadResult invokeResult = VerifierRules.invoke(VerifierRules.VIEW_THROUGH, Void.TYPE, new Object[]{mediaEvents});
        if (!invokeResult.success) {
            DebugLogger logger = verification.logger;
            ErrorInfo errorInfo = invokeResult.error;
            logger.logMessage(errorInfo.describe());
        }
    }

    public void onMoviePause(PlayerControl movieView) {
        // Reads the position from the reporting view, not from this.player.
        int position = movieView.getCurrentPosition();

        AdController adController = (AdController) this.host;
        // The tracker is reset before the session check, so it happens even when the ad then
        // fails.
        adController.viewabilityTracker.reset();
        PlaybackSession sessionData = adController.adData.get();
        if (sessionData == null) {
            adController.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), position);
            return;
        }

        // Order is event, then beacon, then the pause task posted to the dispatcher's handler.
        adController.sendEvent(adController.createEvent(EventKind.PAUSE, position));
        adController.fireEventBeacons(Milestone.PAUSE);
        FiveAdHolder dispatcher = adController.eventDispatcher;
        dispatcher.handler.post(new AdPauseTask(dispatcher));

        // Notify the measurement media events that playback paused
        VerifiedResource verification = sessionData.verification;
        if (verification == null) {
            return;
        }

        Object mediaEvents = verification.mediaEvents;
        if (mediaEvents == null) {
            return;
        }

        // Same optional measurement pattern as completion: a failure is logged only.
        ReadResult invokeResult = VerifierRules.invoke(VerifierRules.PAUSE, Void.TYPE, new Object[]{mediaEvents});
        if (!invokeResult.success) {
            DebugLogger logger = verification.logger;
            ErrorInfo errorInfo = invokeResult.error;
            logger.logMessage(errorInfo.describe());
        }
    }

    public void onMoviePrepared(PlayerControl movieView) {
        // Only the two preparing states advance, so duplicate or late prepared callbacks are
        // ignored.
        if (this.state == PlayerState.PREPARING) {
            this.state = PlayerState.FIRST_FRAME_RENDERED;
        } else if (this.state == PlayerState.PREPARING_FOR_REPLAY) {
            this.state = PlayerState.PREPARED_FOR_REPLAY;
        } else {
            return;
        }

        // Volume is applied only now that the player is prepared; updatePlayback may then start
        // playback at once if the view is eligible.
        this.player.setVolume(!this.muted);
        ((AdController) this.host).onAttached();
        updatePlayback();
    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public void onVisibilityUpdated(boolean visible) {
        // Written under lock because toggleHold and onFocusGained guard suspended with the same
        // lock.
        synchronized (this.lock) {
            this.visible = visible;
        }
        updatePlayback();

        // On API 24 and later, hiding stops the player and showing calls prepareOnVisible, which
        // only acts when the state is IDLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!visible) {
                this.player.stop();
            } else {
                prepareOnVisible();
            }
        }
    }

    public final void prepareOnVisible() {
        // The IDLE guard lets attach, both visibility callbacks and prepare() all call this; only
        // the first call reaches player.prepare.
        if (this.state == PlayerState.IDLE) {
            this.state = PlayerState.PREPARING;
            this.player.prepare();
            return;
        }
    }

    @Override
    public void updatePlayback() {
        double visibleRatio = getVisibleRatio();
        // isInRange decides from the visible ratio and the session's visibility threshold;
        // suspension or the autoplay block override it.
        boolean adViewVisible = AdViewHelper.isInRange(visibleRatio, session.descriptor.visibilityThreshold);
        boolean isEligibleToPlay = adViewVisible && !this.suspended && !this.autoPlayBlocked;

        // At most one transition runs per call: PLAYING to PAUSED when ineligible, or
        // FIRST_FRAME_RENDERED, PAUSED or PREPARED_FOR_REPLAY to PLAYING when eligible.
        if (this.state == PlayerState.PLAYING && !isEligibleToPlay) {
            this.state = PlayerState.PAUSED;
            this.player.pause();
        } else if (this.state == PlayerState.FIRST_FRAME_RENDERED && isEligibleToPlay) {
            this.state = PlayerState.PLAYING;
            this.player.start();

            AdController controller = (AdController) host;
            PlaybackSession data = controller.adData.get();

            // Guard: loaded ad no longer available
            if (data == null) {
                // Position 0 is reported because this is the first start.
                controller.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            } else {
                FiveAdHolder eventDispatcher = controller.eventDispatcher;
                Runnable r = new AdStartTask(eventDispatcher);
                eventDispatcher.handler.post(r);

                VerifiedResource verification = data.verification;
                // Notify the measurement media events of video start and initial volume state
                if (verification != null) {
                    int maxDuration = data.descriptor.durationMs;
                    // Example: 15000 ms becomes 15.0 seconds for the VIDEO_START call.
                    float durationInSeconds = maxDuration / 1000.0f;
                    // The volume sent to the creative comes from isSoundEnabled(), not from the
                    // muted field.
                    float volume = controller.isSoundEnabled() ? 1.0f : 0.0f;
                    Object mediaEvents = verification.mediaEvents;
                    if (mediaEvents != null) {
                        ReadResult result = VerifierRules.invoke(VerifierRules.VIDEO_START, Void.TYPE, new Object[]{mediaEvents, durationInSeconds, volume});
                        if (!result.success) {
                            DebugLogger dbg = verification.logger;
                            dbg.logMessage(result.error.describe());
                        }
                    }
                }
            }
        } else if (this.state == PlayerState.PAUSED && isEligibleToPlay) {
            this.state = PlayerState.PLAYING;
            this.player.start();
            // Read after start() so the RESUME event and failure carry the resumed position.
            int elapsed = this.player.getCurrentPosition();

            AdController controller = (AdController) host;
            PlaybackSession data = controller.adData.get();

            if (data == null) {
                controller.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), elapsed);
            } else {
                controller.sendEvent(controller.createEvent(EventKind.RESUME, elapsed));
                controller.fireEventBeacons(Milestone.RESUME);
                FiveAdHolder eventDispatcher = controller.eventDispatcher;
                Runnable r = new AdResumeTask(eventDispatcher);
                eventDispatcher.handler.post(r);

                // Notify the measurement media events of the resume
                VerifiedResource verification = data.verification;
                if (verification != null) {
                    Object mediaEvents = verification.mediaEvents;
                    if (mediaEvents != null) {
                        ReadResult result = VerifierRules.invoke(VerifierRules.RESUME, Void.TYPE, new Object[]{mediaEvents});
                        if (!result.success) {
                            DebugLogger dbg = verification.logger;
                            dbg.logMessage(result.error.describe());
                        }
                    }
                }
            }
        } else if (this.state == PlayerState.PREPARED_FOR_REPLAY && isEligibleToPlay) {
            // A replay start sends no start or resume events, task or measurement call.
            this.state = PlayerState.PLAYING;
            this.player.start();
        }

        // Update tracking state with playback progress
        long currentTime = System.currentTimeMillis();
        ((AdController) this.host).updateProgress(currentTime, visibleRatio);

        // Position tracking and overlay progress happen only while PLAYING, including right after
        // a start above.
        if (this.state == PlayerState.PLAYING) {
            int position = this.player.getCurrentPosition();

            // Verify the loaded ad is available before processing position update
            AdController adController = (AdController) this.host;
            PlaybackSession sessionData = adController.adData.get();

            if (sessionData == null) {
                adController.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), position);
            } else {
                ViewabilityTracker tracker = adController.viewabilityTracker;
                long currentPosition = position;

                // Iterate through all tracking entries to find movie events to check
                // Skip fired events and non-movie events
                for (TrackingEntry entry : tracker.entries) {
                    if (!entry.fired) {
                        TargetId target = entry.target;

                        if (target.type == TrackingType.MOVIE) {
                            // If movie position event, check if reached threshold and fire if necessary
                            if (target.kind == TrackingMode.MOVIE_POSITION) {
                                // Example: threshold 5000 ms; an update at 4800 does nothing, the
                                // next at 5100 fires with 5100.
                                if (currentPosition >= target.thresholdMs) {
                                    entry.fired = true;
                                    entry.callback.onTrigger(currentPosition, entry.target);
                                }
                            } else {
                                // other movie events: accumulate the time played
                                if (entry.started) {
                                    // Accumulates forward progress between ticks: lastPosition
                                    // 2000 and now 2500 adds 500 ms.
                                    long lastPos = entry.lastPosition;
                                    if (currentPosition >= lastPos) {
                                        long elapsed = currentPosition - lastPos;
                                        entry.accumulated += elapsed;
                                    } else {
                                        // If the position moved backwards, such as after a replay,
                                        // nothing is added this tick, and lastPosition is reset
                                        // below so counting continues from the new point.
                                        entry.started = true;
                                    }
                                } else {
                                    // The first tick only marks the entry started, so time before
                                    // it is not counted.
                                    entry.started = true;
                                }

                                boolean overThreshold = entry.accumulated >= target.thresholdMs;
                                if (overThreshold) {
                                    // Unlike position entries, fired is not set here; the entry's
                                    // own fire method gets the accumulated time.
                                    entry.fire(entry.accumulated);
                                }
                                entry.lastPosition = currentPosition;
                            }
                        }
                    }
                }

                // Clamp the playback position to the ad's duration
                position = Math.min(position, sessionData.descriptor.durationMs.intValue());

                // Notify ad overlay view of current playback position and duration
                AdOverlayView overlayView = adController.overlayView;
                if (overlayView != null) {
                    overlayView.onMovieProgress(position, sessionData.descriptor.durationMs.intValue());
                }

                // Notify all fullscreen ad views of position update
                AdViewController adViewHost = adController.fullscreenHost;
                if (adViewHost != null) {
                    // The inline and fullscreen overlays get the same clamped position and
                    // duration as the main overlay.
                    int duration = sessionData.descriptor.durationMs;

                    // Notify inline view
                    if (adViewHost.inlineView != null) {
                        adViewHost.inlineView.overlayView.onMovieProgress(position, duration);
                    }

                    // Notify fullscreen view
                    if (adViewHost.fullscreenView != null) {
                        adViewHost.fullscreenView.overlayView.onMovieProgress(position, duration);
                    }
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching prepares the player if it is still IDLE.
        prepareOnVisible();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Errors are reported rather than thrown so detaching always completes; below API 24 the
        // player is not stopped here.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.player.stop();
            }
        } catch (Throwable th) {
            CrashReporter.reportError(th);
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only becoming VISIBLE matters; hiding does not stop the player in this callback.
        if (visibility == View.VISIBLE) {
            prepareOnVisible();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Same as onVisibilityChanged, but for the whole window.
        if (visibility == View.VISIBLE) {
            prepareOnVisible();
        }
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    @Override
    public void setMuted(boolean muted) {
        // Skipping unchanged values avoids a redundant setVolume call.
        if (this.muted == muted) {
            return;
        }
        this.muted = muted;
        this.player.setVolume(!muted);
    }

    @Override
    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Reports the session descriptor's duration, not the player's.
        return session.descriptor.durationMs;
    }

    @Override
    public boolean isPlaybackCompleted() {
        return this.state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public boolean isPlaying() {
        return this.state == PlayerState.PLAYING;
    }

    @Override
    public void prepare() {
        prepareOnVisible();
    }

    @Override
    public void pausePlayer() {
        // Calls stop, not pause, and leaves state unchanged.
        this.player.stop();
    }

    @Override
    public void replay() {
        // onMoviePrepared accepts this state and moves to PREPARED_FOR_REPLAY, after which
        // updatePlayback starts the movie; clearing suspended lets that start happen.
        this.state = PlayerState.PREPARING_FOR_REPLAY;
        this.suspended = false;
        this.player.reset();
    }

    @Override
    public void toggleHold() {
        synchronized (this.lock) {
            // Flipped under lock because onVisibilityUpdated and onFocusGained use the same lock.
            this.suspended = !this.suspended;
        }

        // Posted to the handler, so the playback update runs later on the handler's thread rather
        // than in the caller.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                updatePlayback();
            }
        });
    }

    @Override
    public void onFocusGained() {
        synchronized (this.lock) {
            // Focus only clears a suspension; when not suspended, no playback update happens.
            if (!this.suspended) {
                return;
            }
            this.suspended = false;
        }

        updatePlayback();
    }

    /**
     * Creates the view together with its (not yet prepared) movie player.
     */
    public PlayerCallbacks(Context context, AdEnvironment environment, PlaybackSession session, ViewListener
            host, boolean autoPlay) throws LoadException {
        // The superclass must run first because containerDefault, used to build the player, comes
        // from it.
        super(context, session);

        this.lookup = environment.lookup;
        this.logger = environment.logger;
        this.host = host;
        this.suspended = false;
        // With autoPlay false, updatePlayback never becomes eligible to start.
        this.autoPlayBlocked = !autoPlay;
        // A LoadException from player creation fails the constructor; the state becomes IDLE only
        // after the player exists.
        this.player = createMoviePlayer(context, environment, session, this.containerDefault);
        this.state = PlayerState.IDLE;
    }

    /**
     * Creates the movie player for the session; the partial cache player also needs a looper.
     */
    public final PlayerControl createMoviePlayer(Context context, AdEnvironment environment, PlaybackSession session, AdContainerLayout
            container) throws LoadException {
        // The cache entry for the main resource goes to either player type.
        DiskCacheEntry cacheEntry = session.assetRecord.getEntry(session.descriptor.mainResource);
        VideoTextureView moviePlayerView = new VideoTextureView(context, environment.logger);
        // The listener receives this instance twice, along with the container, image loader,
        // companion resource and texture view.
        PlaybackEvents moviePlayerListener = new PlaybackEvents(context, this, this, container, session.imageLoader, session.descriptor.companionResource, moviePlayerView);

        // The partial-cache player needs a looper from the environment; without one, loading fails
        // with a dedicated error code instead of building a player.
        if (session.playbackType == PlaybackType.PARTIAL_CACHE_PLAYER) {
            Looper looper = environment.looperProvider.get();
            if (looper == null) {
                throw new LoadException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE, "", null);
            }

            return new PlayerCore(this, cacheEntry, session, environment.loaderHost, moviePlayerListener, moviePlayerView, looper, environment.logger);
        }

        // Every other playback type uses the wrapper, which needs no looper or loader host.
        return new MediaPlayerWrapper(this, cacheEntry, moviePlayerListener, moviePlayerView);
    }

}
