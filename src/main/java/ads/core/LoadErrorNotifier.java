package ads.core;

import ad.controller.AdErrorType;
import ad.controller.AdLoadListener;

/**
 * Fires the load error with its type. Nothing happens after release or without a load listener.
 */
public class LoadErrorNotifier implements Runnable {
    public final FiveAdHolder holder;
    public final AdErrorType errorType;

    public LoadErrorNotifier(FiveAdHolder holder, AdErrorType errorType) {
        this.holder = holder;
        this.errorType = errorType;
    }

    @Override
    public void run() {
        if (this.holder.released) {
            return;
        }

        // Load errors go to the load listener, not to listenerRef, which gets playback errors.
        final AdLoadListener loadListener = this.holder.loaderRef.get();
        if (loadListener != null) {
            loadListener.onFiveAdLoadError(this.holder.config, this.errorType);
        }
    }
}
