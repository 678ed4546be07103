package media.player;

import ad.AdData;

import bridge.ExternalListener;
import bridge.ReflectionHelper;

import common.ErrorInfo;
import common.RecoveredTask;
import common.UiController;

import controller.DebugLogger;
import controller.PlaybackTracker;
import ad.controller.PlayerCallbacks;

import event.PlayerEventType;

import result.InvokeResult;

public class RecoveredStateTask implements Runnable {
    public final PlayerCore player;

    public RecoveredStateTask(PlayerCore player){
        this.player = player;
    }

    @Override
    public void run() {
        PlayerCallbacks callbacks = (PlayerCallbacks)player.listener;
        int position = player.getCurrentPosition();
        PlaybackTracker tracker = (PlaybackTracker)callbacks.tracker;
        // Mirrors the stall task but does not update the tracker monitor before reporting.
        AdData adData = tracker.getAdData();
        if (adData != null) {
            tracker.sendEvent(tracker.createEvent(PlayerEventType.RECOVERED, position));
            UiController uiController = tracker.uiController;
            uiController.handler.post(new RecoveredTask(uiController));
            ExternalListener externalListener = adData.listener;
            if (externalListener != null) {
                Object target = externalListener.target;
                if (target != null) {
                    // A failed reflective call is logged through the listener's logger and
                    // otherwise ignored.
                    InvokeResult result = ReflectionHelper.invoke(ReflectionHelper.RECOVERED_METHOD, void.class, target);
                    if (!result.success) {
                        DebugLogger logger = externalListener.logger;
                        ErrorInfo error = result.error;
                        logger.logError(error.getMessage());
                    }
                }
            }
        }
    }
}
