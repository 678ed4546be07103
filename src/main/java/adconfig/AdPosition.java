package adconfig;

/** Where a control sits in the ad; NONE keeps the layout's own gravity. */
public enum AdPosition {
    /**
     * The other nine values form a three-by-three grid; NONE is not a place.
     */
    NONE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP_CENTER,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_CENTER
}
