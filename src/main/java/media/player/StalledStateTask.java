package media.player;

import ad.AdData;

import bridge.ExternalListener;
import bridge.ReflectionHelper;

import common.ErrorInfo;
import common.StalledTask;
import common.UiController;

import controller.DebugLogger;
import controller.PlaybackTracker;
import ad.controller.PlayerCallbacks;

import event.PlayerEventType;

import result.InvokeResult;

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
        PlaybackTracker tracker = (PlaybackTracker)callbacks.tracker;
        tracker.monitor.update();
        AdData adData = tracker.getAdData();
        if (adData != null) {
            tracker.sendEvent(tracker.createEvent(PlayerEventType.STALLED, position));
            UiController uiController = tracker.uiController;
            uiController.handler.post(new StalledTask(uiController));
            ExternalListener externalListener = adData.listener;
            if (externalListener != null) {
                Object target = externalListener.target;
                if (target != null) {
                    // The external target is reached by reflection; a failed call is only logged
                    // and never stops the stall from being handled.
                    InvokeResult result = ReflectionHelper.invoke(ReflectionHelper.STALLED_METHOD, void.class, target);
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
