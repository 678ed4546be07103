package ads.target;

import tracking.TrackingMode;
import tracking.TrackingType;

/**
 * One tracking target: what is counted, how time is counted, the time to reach and the visible
 * share needed. Equal field by field, so an ad's targets and extensions can share one.
 */
public class TargetId {
    public TrackingType type;
    public TrackingMode kind;
    public long thresholdMs;
    public double range;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TargetId other = (TargetId) o;
        // Double.compare makes NaN equal NaN and 0.0 differ from -0.0, matching Double.hashCode
        // below.
        return type == other.type && kind == other.kind && thresholdMs == other.thresholdMs
                && Double.compare(range, other.range) == 0;
    }

    @Override
    public int hashCode() {
        // A null type or kind hashes to 0, so ids with null fields still hash.
        int result = type == null ? 0 : type.hashCode();
        result = 31 * result + (kind == null ? 0 : kind.hashCode());
        result = 31 * result + Long.hashCode(thresholdMs);
        result = 31 * result + Double.hashCode(range);
        return result;
    }
}
