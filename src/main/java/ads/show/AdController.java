/*
 * Bundles the collaborators used to pick, load and report ads, and moves error reports onto the
 * main thread. The selector, handlers and runnables in this package read the public fields
 * directly. postError queues an ErrorCallbackRunnable on mainHandler, so the listener's onError
 * runs later on the main looper rather than on the caller's thread.
 */
package ads.show;

import android.os.Handler;
import android.os.Looper;

import ads.core.AdCache;
import ads.core.AdPlayability;
import ads.core.ErrorInfo;
import ads.core.TrackFormats;
import app.playback.SessionFactory;
import app.playback.SessionLimiter;
import events.EventNotifier;
import tracking.ImpressionTracker;

public class AdController {
    public final AdPlayability adValidator;
    public final SessionLimiter sessionLimiter;
    public final AdCache adCache;
    public final AdSelector adSelector;
    public final EventNotifier eventBus;
    public final ImpressionTracker impressionTracker;
    /**
     * Bound to the main looper when the controller is built, so error callbacks and AdLoadRunnable
     * posts all run on the main thread in the order they were queued.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SessionFactory sessionFactory;

    public AdController(SessionFactory sessionFactory, AdPlayability adPlayability, SessionLimiter sessionLimiter, AdCache adCache, AdSelector adSelector, EventNotifier eventBus, ImpressionTracker impressionTracker) {
        this.sessionFactory = sessionFactory;
        this.adValidator = adPlayability;
        this.sessionLimiter = sessionLimiter;
        this.adCache = adCache;
        this.adSelector = adSelector;
        this.eventBus = eventBus;
        this.impressionTracker = impressionTracker;
    }

    public static void notifyError(AdController adController, ErrorInfo errorInfo, TrackFormats trackFormats) {
        adController.postError(errorInfo, trackFormats);
    }

    public final void postError(ErrorInfo errorInfo, TrackFormats trackFormats) {
        this.mainHandler.post(new ErrorCallbackRunnable(this, trackFormats, errorInfo));
    }
}
