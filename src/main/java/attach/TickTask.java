package attach;

import java.util.List;
import java.util.TimerTask;

/**
 * One tick of the shared timer: each listener still alive is told. With none left the timer
 * stops, and the next attached ad starts a new one.
 */
public class TickTask extends TimerTask {
    public final AttachTracker tracker;

    public TickTask(AttachTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        List<AttachListener> listeners;
        synchronized (tracker.lock) {
            // Copied under the lock, so the ticks run without holding it and listeners may change
            // the queue.
            listeners = tracker.listeners.snapshot();
            if (listeners.isEmpty()) {
                // Empties the underlying references, so the next timer starts from an empty queue.
                tracker.listeners.references.clear();
                if (tracker.timer != null) {
                    // cancel ends this Timer's thread after this run. The null makes the next
                    // attach create a new one.
                    tracker.timer.cancel();
                    tracker.timer = null;
                }
                return;
            }
        }
        for (AttachListener listener : listeners) {
            // Outside the lock; a slow listener delays later ones and the next tick.
            listener.onTick();
        }
    }
}
