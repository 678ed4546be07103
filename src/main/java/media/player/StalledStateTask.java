package media.player;

import app.playback.PlaybackSession;

import app.verify.VerifiedResource;
import app.verify.VerifierRules;

import ads.core.ErrorInfo;
import ads.core.StalledTask;
import ads.core.FiveAdHolder;

import ad.controller.DebugLogger;
import ad.controller.AdController;
import ad.controller.PlayerCallbacks;

import tracking.EventKind;

import util.ReadResult;

public class StalledStateTask implements Runnable {
    public final PlayerCore player;

    public StalledStateTask(PlayerCore player){
        this.player = player;
    }

    @Override
    public void run() {
        // Skips everything when there is no ad data, so nothing is reported or shown for a stall
        // without it.
        PlayerCallbacks callbacks = (PlayerCallbacks)player.listener;
        int position = player.getCurrentPosition();
        AdController tracker = (AdController)callbacks.host;
        tracker.viewabilityTracker.reset();
        PlaybackSession adData = tracker.getAdData();
        if (adData != null) {
            tracker.sendEvent(tracker.createEvent(EventKind.STALLED, position));
            FiveAdHolder uiController = tracker.eventDispatcher;
            uiController.handler.post(new StalledTask(uiController));
            VerifiedResource externalListener = adData.verification;
            if (externalListener != null) {
                Object target = externalListener.target;
                if (target != null) {
                    // The external target is reached by reflection; a failed call is only logged
                    // and never stops the stall from being handled.
                    ReadResult result = VerifierRules.invoke(VerifierRules.STALLED_METHOD, void.class, target);
                    if (!result.success) {
                        DebugLogger logger = externalListener.logger;
                        ErrorInfo error = result.error;
                        logger.logMessage(error.describe());
                    }
                }
            }
        }
    }
}
