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
    public final DebugLogger context;
    public Handler handler;
    public LoadState loaderState;

    public void release() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        ClockListener sampleTask = new ClockListener<LoadState>() {
            @Override
            public void accept(LoadState object) {
                LoaderListener source = object.source;
                if (source != null) {
                    ((CacheLoader) source).stopLoading();
                }
                LoaderDispatcher.this.handler.removeCallbacksAndMessages(null);
                LoaderDispatcher dispatcher = LoaderDispatcher.this;
                dispatcher.handler = null;
                dispatcher.loaderState = null;
            }
        };

        try {
            handler.postAtFrontOfQueue(new CallbackRunnable(this, sampleTask));
        } catch (IllegalStateException ex) {

        }
    }


    public LoaderDispatcher(
            DebugLogger context,
            DiskCacheEntry entry,
            PlaybackSession adData,
            LoaderHost loaderHost,
            EventSink.EventSinkRef eventSink,
            Looper looper) {
        this.context = context;
        this.entry = entry;
        this.adData = adData;
        this.loaderHost = loaderHost;
        this.eventSink = eventSink;
        this.looper = looper;
    }

    public final void setError(LoadState loader, ErrorInfo error) {
        if (loader.state == LoadState.State.ERROR) {
            return;
        }

        loader.state = LoadState.State.ERROR;
        PlayerCore sink = ((PlayerCore) this.eventSink);
        ErrorStateCallback callback = new ErrorStateCallback(sink, error);
        sink.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(sink, callback));

    }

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


    public final boolean enqueueVideo(List<MediaSample> samples) {
        LoadState loader = loaderState;
        boolean hadNoFrames;
        boolean hasEnoughFrames;
        synchronized (loader.videoLock) {
            int count = loader.videoSamples.size();
            int total = samples.size() + count;
            hadNoFrames = (count < 1) && (total >= 1);
            hasEnoughFrames = total > 50;
            for (MediaSample sample : samples) {
                loader.videoSamples.addLast(sample);
            }
            if (!loader.videoSamples.isEmpty()) {
                MediaSample frame = loader.videoSamples.peekLast();
                boolean isEndOfStream = frame.endOfStream;
            }
        }
        if (hadNoFrames) {
            PlayerCore clockManager = (PlayerCore) this.eventSink;
            StallExitCallback callback = new StallExitCallback(clockManager);
            clockManager.handler.post(new GuardedCallbackTask(clockManager, callback));
        }
        return hasEnoughFrames;
    }

    public final boolean enqueueAudio(List<MediaSample> samples) {
        LoadState loader = loaderState;
        boolean hadNoFrames;
        boolean hasEnoughFrames;
        synchronized (loader.audioLock) {
            int count = loader.audioSamples.size();
            int total = samples.size() + count;
            hadNoFrames = (count < 1) && (total >= 1);
            hasEnoughFrames = total > 50;
            for (MediaSample sample : samples) {
                loader.audioSamples.addLast(sample);
            }
            if (!loader.audioSamples.isEmpty()) {
                MediaSample frame = loader.audioSamples.peekLast();
                boolean isEndOfStream = frame.endOfStream;
            }
        }
        if (hadNoFrames) {
            PlayerCore clockManager = (PlayerCore) this.eventSink;
            StallExitFallbackCallback callback = new StallExitFallbackCallback(clockManager);
            clockManager.handler.post(new GuardedCallbackTask(clockManager, callback));
        }
        return hasEnoughFrames;
    }

    public final void postToLoader(final ClockListener<LoadState> sampleTask) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sampleTask.accept(loaderState);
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
