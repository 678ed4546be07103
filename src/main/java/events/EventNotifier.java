package events;

import android.os.Handler;

/** Runs the load events of loaded sessions on its handler. */
public class EventNotifier {
    /**
     * The load events run on this handler's looper thread.
     */
    public final Handler handler;

    public EventNotifier(Handler handler) {
        this.handler = handler;
    }
}
