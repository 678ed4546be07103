package tracking;

import ad.controller.DebugLogger;
import ads.model.CcId;
import ads.target.TargetId;
import stats.EventSink;

/**
 * The counter of one tracking target of an ad: the time seen so far and whether it has fired.
 * Fires at most once; the owner checks fired before counting.
 */
public class TrackingEntry {
    public final TargetId target;
    public final CcId id;
    public final DebugLogger logger;
    public final EventSink callback;
    /**
     * Only fire sets this and nothing here clears it.
     */
    public boolean fired;
    /** Whether the last sample counted, so the next one adds the time since lastPosition. */
    public boolean started;
    public long lastPosition;
    /**
     * reset zeroes this only for a succession target; cumulative time is kept.
     */
    public long accumulated;

    public TrackingEntry(TargetId target, CcId id, DebugLogger logger, EventSink callback) {
        this.target = target;
        this.id = id;
        this.logger = logger;
        this.callback = callback;
    }

    /** Marks the target reached and tells the callback the value it was reached with. */
    public void fire(long value) {
        // Set before the callback, so anything checking the entry during the callback already sees
        // it fired.
        this.fired = true;
        this.callback.onTrigger(value, this.target);
    }
}
