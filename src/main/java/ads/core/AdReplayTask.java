/*
 * Runnable that reports a replay to the holder's event listener, skipping the call once the holder
 * is released.
 */
package ads.core;

import ad.controller.AdViewEventListener;

public class AdReplayTask implements Runnable {
    public final FiveAdHolder holder;

    public AdReplayTask(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Do not raise event when released
        if (this.holder.released) {
            return;
        }

        // The listener slot starts empty, so a null reference means no event is raised.
        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdReplay(this.holder.config);
        }
    }
}
