package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the start event. Nothing happens after release or without a listener.
 */
public class AdStartTask implements Runnable {
    public final FiveAdHolder holder;

    public AdStartTask(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        // Fetched once, so the null check and the call see the same listener.
        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdStart(this.holder.config);
        }
    }
}
