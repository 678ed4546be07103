package stats;

import ads.target.TargetId;

/** Told when a tracking target is reached. */
public interface EventSink {
    /**
     * Receives the value passed to TrackingEntry.fire, at most once per entry.
     */
    void onTrigger(long position, TargetId target);
}
