package ad.controller;

import ads.core.AdEventSink;
import ads.core.AdRequestConfig;
import ads.core.ErrorHolder;
import app.playback.SessionFactory;
import task.TaskExecutor;
import tracking.TrackingEvents;

/** 负责广告请求的触发初始化，只触发一次 */
public class AdLoadStarter {
    public final SessionFactory sessionFactory;
    public final AdEventSink adEventSink;
    public final AdRequestConfig requestConfig;
    public final AdStore callbacks;
    public final TaskExecutor executor;
    public final TrackingEvents trackingEvents;
    public final ErrorHolder errorHolder;
    public final DebugLogger logger;
    public final Object mLock = new Object();

    public boolean started = false;

    /**
     * Only the first call starts loading. The flag is checked and set under mLock so that
     * concurrent callers cannot both pass, and the task is queued outside the lock. Nothing resets
     * the flag.
     */
    public void start() {
        synchronized (mLock) {
            if (started) return;
            started = true;
        }

        executor.execute(new AdLoadTask(sessionFactory, adEventSink, requestConfig, callbacks, trackingEvents, errorHolder, logger, this));
    }

    public AdLoadStarter(SessionFactory playbackSessionFactory,
                         AdEventSink adEventSink,
                         AdRequestConfig adRequestConfig,
                         AdStore callbacks,
                         TaskExecutor executor,
                         TrackingEvents events,
                         ErrorHolder adPolicy,
                         DebugLogger logger) {

        this.sessionFactory = playbackSessionFactory;
        this.adEventSink = adEventSink;
        this.requestConfig = adRequestConfig;
        this.callbacks = callbacks;
        this.executor = executor;
        this.trackingEvents = events;
        this.errorHolder = adPolicy;
        this.logger = logger;
    }
}
