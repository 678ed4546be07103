package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the close event. Nothing happens after release or without a listener.
 */
public class CloseNotifier implements Runnable {
    public final FiveAdHolder holder;

    public CloseNotifier(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // After release the app gets no close event, even from a task made earlier.
        if (this.holder.released) {
            return;
        }

        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdClose(this.holder.config);
        }
    }
}
