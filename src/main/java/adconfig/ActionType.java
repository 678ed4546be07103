package adconfig;

/** What a tap on a banner built from the creative size does; ordinals 1 and 2 add a full-size tap area. */
public enum ActionType {
    /**
     * Keep this order: ordinals 1 and 2 add the tap area.
     */
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
