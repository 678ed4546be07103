/*
 * Starts ad loading at most once per instance. The first call to start() flips a lock-guarded
 * flag, then builds an AdLoadTask from every collaborator this object holds, plus the starter
 * itself, and runs it on the supplied executor. The constructor only stores its arguments, and
 * later calls to start() return without doing anything.
 */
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
    public final AdStore store;
    public final TaskExecutor executor;
    public final TrackingEvents trackingEvents;
    public final ErrorHolder errorHolder;
    public final DebugLogger logger;
    /**
     * Guards only the started flag. It is held while the flag is checked and set, and released
     * before the task is queued.
     */
    public final Object lock = new Object();

    public boolean started = false;

    /**
     * Only the first call starts loading. The flag is checked and set under lock so that
     * concurrent callers cannot both pass, and the task is queued outside the lock. Nothing resets
     * the flag.
     */
    public void start() {
        synchronized (lock) {
            if (started) return;
            started = true;
        }

        // The task gets the same collaborators as this starter, plus the starter itself. The
        // executor decides which thread the load runs on.
        executor.execute(new AdLoadTask(sessionFactory, adEventSink, requestConfig, store, trackingEvents, errorHolder, logger, this));
    }

    public AdLoadStarter(SessionFactory playbackSessionFactory,
                         AdEventSink adEventSink,
                         AdRequestConfig adRequestConfig,
                         AdStore store,
                         TaskExecutor executor,
                         TrackingEvents events,
                         ErrorHolder errorHolder,
                         DebugLogger logger) {

        this.sessionFactory = playbackSessionFactory;
        this.adEventSink = adEventSink;
        this.requestConfig = adRequestConfig;
        this.store = store;
        this.executor = executor;
        this.trackingEvents = events;
        this.errorHolder = errorHolder;
        this.logger = logger;
    }
}
