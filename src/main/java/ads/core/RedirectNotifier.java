package ads.core;

import ad.controller.AdViewEventListener;

/**
 * Fires the click event when the ad redirects. Nothing happens after release or without a listener.
 */
public class RedirectNotifier implements Runnable {
    public final FiveAdHolder holder;

    public RedirectNotifier(FiveAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            // A redirect reaches the app as a click.
            adListener.onFiveAdClick(this.holder.config);
        }
    }
}
