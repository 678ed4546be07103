package media.player;

import app.playback.PlaybackSession;

import app.verify.VerifiedResource;
import app.verify.VerifierRules;

import ads.core.ErrorInfo;
import ads.core.RecoveredTask;
import ads.core.FiveAdHolder;

import ad.controller.DebugLogger;
import ad.controller.AdController;
import ad.controller.PlayerCallbacks;

import tracking.EventKind;

import util.ReadResult;

public class RecoveredStateTask implements Runnable {
    public final PlayerCore player;

    public RecoveredStateTask(PlayerCore player){
        this.player = player;
    }

    @Override
    public void run() {
        PlayerCallbacks callbacks = (PlayerCallbacks)player.listener;
        int position = player.getCurrentPosition();
        AdController tracker = (AdController)callbacks.host;
        // Mirrors the stall task but does not update the tracker monitor before reporting.
        PlaybackSession adData = tracker.getAdData();
        if (adData != null) {
            tracker.sendEvent(tracker.createEvent(EventKind.RECOVERED, position));
            FiveAdHolder uiController = tracker.eventDispatcher;
            uiController.handler.post(new RecoveredTask(uiController));
            VerifiedResource externalListener = adData.verification;
            if (externalListener != null) {
                Object target = externalListener.target;
                if (target != null) {
                    // A failed reflective call is logged through the listener's logger and
                    // otherwise ignored.
                    ReadResult result = VerifierRules.invoke(VerifierRules.RECOVERED_METHOD, void.class, target);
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
