package tracking;

/** How a tracking target counts its time. */
public enum TrackingMode {
    /**
     * Only SUCCESSION restarts from zero in ViewabilityTracker.reset.
     */
    SUCCESSION,
    CUMULATIVE,
    MOVIE_POSITION,
    MOVIE_TIME
}
