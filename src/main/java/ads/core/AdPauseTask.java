package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the pause event. Nothing happens after release or without a listener.
 */
public class AdPauseTask implements Runnable {
    public final FiveAdHolder holder;

    public AdPauseTask(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Checked first, so no pause event reaches the app after release, even from a task made
        // earlier.
        if (this.holder.released) {
            return;
        }

        // Read once into a local, so the same listener is null-checked and called.
        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdPause(this.holder.config);
        }
    }
}
