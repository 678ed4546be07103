package adconfig;

/** The screen orientation a full-screen layout asks for. */
public enum OrientationSetting {
    /**
     * Turns with the device instead of locking to one orientation.
     */
    FOLLOW_ROTATION,
    LANDSCAPE,
    PORTRAIT
}
