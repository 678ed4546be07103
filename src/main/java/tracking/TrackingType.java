package tracking;

/** What a tracking target counts: real viewing time or movie time. */
public enum TrackingType {
    /**
     * The test's targets all use REAL.
     */
    REAL,
    MOVIE
}
