/*
 * Holds an error and the listener it is for, so that onError can be called later on whatever
 * thread runs this, which AdController arranges to be the main looper.
 */
package ads.show;

import ads.core.ErrorInfo;
import ads.core.TrackFormats;

/**
 * Delivers one error to the listener.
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
        this.listener.onError(this.error);
    }
}
