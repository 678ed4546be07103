package stats;

/** Whether the ad played full screen or inline when an event was made. */
public enum PlaybackMode {
    /**
     * Recorded per event, so events of one ad can differ.
     */
    FULL_SCREEN,
    NORMAL
}
