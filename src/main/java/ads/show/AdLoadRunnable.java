/*
 * Turns an acquired session descriptor into a playback session and tells the listener whether that
 * worked. ShowInformationHandler posts it on the controller's main handler once a descriptor has
 * been acquired. On success, run hands the new session to the event notifier and the impression
 * tracker before reporting it.
 */
package ads.show;

import ads.core.TrackFormats;
import app.playback.PlaybackSession;
import app.playback.SessionConfig;
import app.playback.SessionDescriptor;
import events.EventNotifier;
import events.EventRunnable;
import util.ReadResult;
import tracking.ImpressionRunnable;
import tracking.ImpressionTracker;

public class AdLoadRunnable implements Runnable {
    public final SessionDescriptor ad;
    public final AdController controller;
    public final TrackFormats listener;
    public final SessionConfig request;

    public AdLoadRunnable(AdController adController, SessionDescriptor sessionDescriptor, SessionConfig sessionConfig, TrackFormats trackFormats) {
        this.controller = adController;
        this.ad = sessionDescriptor;
        this.request = sessionConfig;
        this.listener = trackFormats;
    }

    @Override
    public void run() {
        ReadResult<PlaybackSession> sessionResult = this.controller.sessionFactory.prepareSession(this.ad, this.request, true);
        // On failure the listener gets the factory's error, and nothing is posted to the notifier
        // or the tracker.
        if (!sessionResult.success) {
            this.listener.onError(sessionResult.error);
            return;
        }
        PlaybackSession playbackSession = sessionResult.value;
        EventNotifier eventNotifier = this.controller.eventBus;
        eventNotifier.handler.post(new EventRunnable(eventNotifier, playbackSession));
        // These two posts only queue work on their handlers, so onLoaded below does not wait for
        // either of them to run.
        ImpressionTracker impressionTracker = this.controller.impressionTracker;
        impressionTracker.handler.post(new ImpressionRunnable(impressionTracker, playbackSession));
        this.listener.onLoaded(playbackSession);
    }
}
