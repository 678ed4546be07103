package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the stall event. Nothing happens after release or without a listener.
 */
public class StalledTask implements Runnable {
    public final FiveAdHolder holder;

    public StalledTask(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        // One read of listenerRef, so the null check and the call see the same listener.
        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdStall(this.holder.config);
        }
    }
}
