package ads.show;

import ad.controller.AdLoadListener;
import ads.core.ErrorInfo;
import ads.core.TrackFormats;

/**
 * Delivers one error. The listener must also implement AdLoadListener, or run throws
 * ClassCastException.
 */
public class ErrorCallbackRunnable implements Runnable {
    public final ErrorInfo error;
    public final TrackFormats listener;

    public ErrorCallbackRunnable(AdController adController, TrackFormats trackFormats, ErrorInfo errorInfo) {
        this.listener = trackFormats;
        this.error = errorInfo;
    }

    @Override
    public void run() {
        ((AdLoadListener) this.listener).onError(this.error);
    }
}
