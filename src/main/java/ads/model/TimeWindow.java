package ads.model;

/** Contains start and end timestamps that specify a movie ad's time window.*/
public class TimeWindow {

    /** Start of the time window. */
    public final long startMs;

    /** End of the time window. */
    public final long endMs;

    /**
     * Both values are stored as given. Nothing checks that startMs is not after endMs.
     */
    public TimeWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
