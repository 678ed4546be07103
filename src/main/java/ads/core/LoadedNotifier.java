package ads.core;

import ad.controller.AdLoadListener;

/**
 * Fires the load event. Nothing happens after release or without a load listener.
 */
public class LoadedNotifier implements Runnable {
    public final FiveAdHolder holder;

    public LoadedNotifier(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        // Reads the load listener, not listenerRef, which holds the view listener.
        final AdLoadListener loadListener = this.holder.loaderRef.get();
        if (loadListener != null) {
            loadListener.onFiveAdLoad(this.holder.config);
        }
    }
}
