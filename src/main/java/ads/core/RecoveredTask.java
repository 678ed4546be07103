package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the recover event. Nothing happens after release or without a listener.
 */
public class RecoveredTask implements Runnable {
    public final FiveAdHolder holder;

    public RecoveredTask(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The released flag wins over a registered listener: no recover event after release.
        if (this.holder.released) {
            return;
        }

        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdRecover(this.holder.config);
        }
    }
}
