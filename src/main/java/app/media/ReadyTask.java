package app.media;

import callback.ClockListener;

/**
 * Starts the loader once it knows how much of the file there is: it opens the disk session at the
 * current offset and starts the 8 KiB read loop.
 */
public class ReadyTask implements ClockListener<LoadState> {

    public final LoaderDispatcher dispatcher;

    public ReadyTask(LoaderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void accept(LoadState state) {
        // After an error the loader is not started, and nothing else changes.
        if (state.state != LoadState.State.ERROR) {
            state.source.startLoading();
        }
    }

}
