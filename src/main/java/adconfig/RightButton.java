package adconfig;

/** A button right of the control bar's seek bar. */
public enum RightButton {
    /**
     * Mirrors LeftButton, so either button may be placed on either side.
     */
    PAUSE_RESUME,
    TOGGLE_SOUND
}
