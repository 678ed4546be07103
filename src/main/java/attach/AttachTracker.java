package attach;

import java.util.Timer;

import util.ListQueue;

/**
 * The one timer that ticks every attached ad. The timer is made when the first listener comes and
 * is stopped by TickTask once no listener is left; both happen under lock.
 */
public class AttachTracker {
    public final Object lock = new Object();
    /**
     * Read and changed only under lock. TickTask ticks a snapshot of it.
     */
    public final ListQueue<AttachListener> listeners = new ListQueue<>();
    /**
     * null while no listener is attached. A cancelled Timer cannot be reused, so a new one is made
     * each time.
     */
    public Timer timer;
    /** Delay and interval of the ticks in ms. */
    public final long period;

    public AttachTracker(long period) {
        this.period = period;
    }
}
