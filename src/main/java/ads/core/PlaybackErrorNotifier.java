package ads.core;

import ad.controller.AdErrorType;
import ad.controller.AdViewEventListener;

/**
 * Fires the view error with its type. Nothing happens after release or without a listener.
 */
public class PlaybackErrorNotifier implements Runnable {
    public final FiveAdHolder holder;
    /**
     * Fixed at construction, so one task reports exactly one error type.
     */
    public final AdErrorType errorType;

    public PlaybackErrorNotifier(FiveAdHolder holder, AdErrorType errorType) {
        this.holder = holder;
        this.errorType = errorType;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        // Playback errors go to the view listener; load errors use loaderRef in LoadErrorNotifier.
        final AdViewEventListener adListener = this.holder.listenerRef.get();
        if (adListener != null) {
            adListener.onFiveAdViewError(this.holder.config, this.errorType);
        }
    }
}
