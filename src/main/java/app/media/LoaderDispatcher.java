/*
 * Connects the loader thread, which runs on handler, to the player and to the CacheLoader. Work
 * from other threads reaches the LoadState through postToLoader, which appends, or through
 * postError and release, which go to the front of the queue. Each runs with the current
 * loaderState and turns failures into errors. setError marks the state ERROR once and posts the
 * error to the player. enqueueVideo and enqueueAudio append samples under per-track locks and
 * notify the player when a track's queue stops being empty.
 */
package app.media;

import ad.controller.DebugLogger;
import android.os.Handler;
import android.os.Looper;
import app.adview.factory.DiskCacheEntry;
import app.playback.PlaybackSession;
import callback.ClockListener;
import java.util.List;
import media.download.LoaderHost;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import media.player.ErrorStateCallback;
import media.player.GuardedCallbackTask;
import media.player.GuardedPostCallbackTask;
import media.player.PlayerCore;
import media.player.StallExitCallback;
import media.player.StallExitFallbackCallback;

public class LoaderDispatcher implements LoaderListener.ListenerRef, EventSink {

    public final Looper looper;
    public final DiskCacheEntry entry;
    public final LoaderHost loaderHost;
    public final PlaybackSession adData;
    public final EventSink.EventSinkRef eventSink;
    public final DebugLogger errorLogger;
    /**
     * Null after construction until assigned, and again after release; every posting method then
     * returns without doing anything.
     */
    public Handler handler;
    /**
     * State owned by the loader thread; tasks receive it as their argument.
     */
    public LoadState loaderState;

    /**
     * Stops the CacheLoader, drops every callback still queued on the handler, and clears handler
     * and loaderState. All of this runs as one task ahead of queued work on the loader thread.
     */
    public void release() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        ClockListener task = new ClockListener<LoadState>() {
            @Override
            public void accept(LoadState object) {
                LoaderListener source = object.source;
                if (source != null) {
                    ((CacheLoader) source).stopLoading();
                }
                // Passing null removes all pending callbacks and messages, so no queued task can
                // run against the cleared state.
                LoaderDispatcher.this.handler.removeCallbacksAndMessages(null);
                LoaderDispatcher.this.handler = null;
                LoaderDispatcher.this.loaderState = null;
            }
        };

        try {
            handler.postAtFrontOfQueue(new CallbackRunnable(this, task));
        } catch (IllegalStateException ex) {

        }
    }


    public LoaderDispatcher(
            DebugLogger errorLogger,
            DiskCacheEntry entry,
            PlaybackSession adData,
            LoaderHost loaderHost,
            EventSink.EventSinkRef eventSink,
            Looper looper) {
        this.errorLogger = errorLogger;
        this.entry = entry;
        this.adData = adData;
        this.loaderHost = loaderHost;
        this.eventSink = eventSink;
        this.looper = looper;
    }

    /**
     * Errors after the first are ignored, so the player gets one error per load.
     */
    public final void setError(LoadState state, ErrorInfo error) {
        if (state.state == LoadState.State.ERROR) {
            return;
        }

        state.state = LoadState.State.ERROR;
        PlayerCore player = (PlayerCore) this.eventSink;
        ErrorStateCallback callback = new ErrorStateCallback(player, error);
        // Posted at the front of the player's queue, so the error is handled before pending player
        // work.
        player.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(player, callback));

    }

    /**
     * Unlike setError, this is for callers on other threads: the state change happens on the
     * loader thread, ahead of queued tasks.
     */
    public void postError(ErrorInfo error) {
        ClockListener errorTask = new ClockListener<LoadState>() {
            @Override
            public void accept(LoadState object) {
                setError(object, error);
            }
        };
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        try {
            handler.postAtFrontOfQueue(new CallbackRunnable(this, errorTask));
        } catch (IllegalStateException ex) {

        }
    }


    /**
     * Appends the samples and returns true once more than 50 are queued; for example, 48 queued
     * plus 5 new gives 53. When the queue was empty and gains a sample, the player is told the
     * stall can end.
     */
    public final boolean enqueueVideo(List<MediaSample> samples) {
        LoadState state = loaderState;
        boolean hadNoFrames;
        boolean hasEnoughFrames;
        synchronized (state.videoLock) {
            int count = state.videoSamples.size();
            int total = samples.size() + count;
            hadNoFrames = (count < 1) && (total >= 1);
            hasEnoughFrames = total > 50;
            for (MediaSample sample : samples) {
                state.videoSamples.addLast(sample);
            }
        }
        if (hadNoFrames) {
            PlayerCore player = (PlayerCore) this.eventSink;
            StallExitCallback callback = new StallExitCallback(player);
            player.handler.post(new GuardedCallbackTask(player, callback));
        }
        return hasEnoughFrames;
    }

    /**
     * Does the same as enqueueVideo for the audio queue, under its own lock, but posts
     * StallExitFallbackCallback.
     */
    public final boolean enqueueAudio(List<MediaSample> samples) {
        LoadState state = loaderState;
        boolean hadNoFrames;
        boolean hasEnoughFrames;
        synchronized (state.audioLock) {
            int count = state.audioSamples.size();
            int total = samples.size() + count;
            hadNoFrames = (count < 1) && (total >= 1);
            hasEnoughFrames = total > 50;
            for (MediaSample sample : samples) {
                state.audioSamples.addLast(sample);
            }
        }
        if (hadNoFrames) {
            PlayerCore player = (PlayerCore) this.eventSink;
            StallExitFallbackCallback callback = new StallExitFallbackCallback(player);
            player.handler.post(new GuardedCallbackTask(player, callback));
        }
        return hasEnoughFrames;
    }

    /**
     * Runs the task after work already queued on the loader thread; a Throwable from the task
     * becomes a LOADER_TASK_FAILED error.
     */
    public final void postToLoader(final ClockListener<LoadState> task) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.accept(loaderState);
                    } catch (Throwable ex) {
                        setError(
                                loaderState,
                                 new ErrorInfo(ErrorCode.LOADER_TASK_FAILED, null, ex, null));
                    }
                }
            });
        } catch (IllegalStateException ex) {

        }
    }

}
