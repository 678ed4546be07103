package tracking;

import java.util.ArrayList;
import java.util.List;

import ad.controller.DebugLogger;
import ads.model.AdResponse;
import ads.target.TargetId;
import stats.EventSink;

/** The tracking state of one loaded ad: one entry per tracking target of the ad. */
public class ViewabilityTracker {
    public final List<TrackingEntry> entries = new ArrayList<>();

    public ViewabilityTracker(AdResponse info, DebugLogger logger, EventSink sink) {
        for (TargetId target : info.getTargetIds()) {
            // Entries follow the order of getTargetIds and share the logger, the sink and the ad's
            // ccId.
            entries.add(new TrackingEntry(target, info.ccId, logger, sink));
        }
    }

    /**
     * Playback was interrupted: no entry counts the gap to the next sample, and a succession
     * target, whose time must be seen without a break, starts over.
     */
    public void reset() {
        for (TrackingEntry entry : entries) {
            // A fired entry keeps its state.
            if (entry.fired) {
                continue;
            }
            // A cumulative entry with 600 ms counted keeps those 600 ms; it only stops counting
            // the gap.
            entry.started = false;
            if (entry.target.kind == TrackingMode.SUCCESSION) {
                entry.accumulated = 0L;
            }
        }
    }
}
