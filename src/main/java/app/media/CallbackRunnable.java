/*
 * Runs a ClockListener against the dispatcher's current loaderState and turns any Throwable into a
 * LOADER_TASK_FAILED error through setError.
 */
package app.media;

import callback.ClockListener;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class CallbackRunnable implements Runnable {

    public final ClockListener callback;
    public final LoaderDispatcher dispatcher;

    public CallbackRunnable(LoaderDispatcher dispatcher, ClockListener callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The state is read when the task runs, not when it is posted.
            callback.accept(dispatcher.loaderState);
        } catch (Throwable ex) {
            dispatcher.setError(
                    dispatcher.loaderState,
                    new ErrorInfo(ErrorCode.LOADER_TASK_FAILED, null, ex, null));
        }
    }


}
