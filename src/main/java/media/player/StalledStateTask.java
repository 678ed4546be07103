/*
 * Reports a playback stall to the ad side. It reads the position in milliseconds, reaches the
 * AdController through the listener's host and resets its viewability tracker. With ad data
 * present it sends a STALLED event at that position and posts StalledTask to the event
 * dispatcher's handler. When verification media events exist, it also invokes the verifier's
 * stalled method on them.
 */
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
        PlayerCallbacks callbacks = (PlayerCallbacks)player.listener;
        int position = player.getCurrentPosition();
        AdController controller = (AdController)callbacks.host;
        // The tracker is reset before the ad data check, so the reset happens even when nothing is
        // reported.
        controller.viewabilityTracker.reset();
        PlaybackSession adData = controller.getAdData();
        if (adData != null) {
            controller.sendEvent(controller.createEvent(EventKind.STALLED, position));
            FiveAdHolder dispatcher = controller.eventDispatcher;
            dispatcher.handler.post(new StalledTask(dispatcher));
            VerifiedResource verification = adData.verification;
            if (verification != null) {
                Object target = verification.mediaEvents;
                if (target != null) {
                    ReadResult result = VerifierRules.invoke(VerifierRules.STALLED_METHOD, void.class, target);
                    // A failed invoke is not thrown; its error description goes to the
                    // verification logger.
                    if (!result.success) {
                        DebugLogger logger = verification.logger;
                        ErrorInfo error = result.error;
                        logger.logMessage(error.describe());
                    }
                }
            }
        }
    }
}
