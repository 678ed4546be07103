package tracking;

/** A beacon's moment in the ad. Repeatable milestones recur within one ad and fire each time. */
public enum Milestone {
    CLICK_BEACON(false),
    CLOSE(false),
    REWIND(true),
    ERROR(false),
    LOADED(false),
    VT_100(false),
    PAUSE(true),
    RESUME(true);

    /**
     * False means firing again within one ad does nothing, as the test shows for CLOSE.
     */
    public final boolean repeatable;

    Milestone(boolean repeatable) {
        this.repeatable = repeatable;
    }
}
