/*
 * Reports recovery from a stall to the ad side; resumeFromStall posts it to the main handler. It
 * reads the position in milliseconds and reaches the AdController through the listener's host.
 * With ad data present it sends a RECOVERED event at that position and posts RecoveredTask to the
 * event dispatcher's handler. When verification media events exist, it also invokes the verifier's
 * recovered method on them.
 */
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
        AdController controller = (AdController)callbacks.host;
        // Mirrors the stall task but does not update the viewability tracker before reporting.
        PlaybackSession adData = controller.getAdData();
        // Without ad data, nothing is reported.
        if (adData != null) {
            controller.sendEvent(controller.createEvent(EventKind.RECOVERED, position));
            FiveAdHolder dispatcher = controller.eventDispatcher;
            dispatcher.handler.post(new RecoveredTask(dispatcher));
            VerifiedResource verification = adData.verification;
            if (verification != null) {
                Object target = verification.mediaEvents;
                if (target != null) {
                    // A failed invoke is not thrown; its error description goes to the
                    // verification logger.
                    ReadResult result = VerifierRules.invoke(VerifierRules.RECOVERED_METHOD, void.class, target);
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
