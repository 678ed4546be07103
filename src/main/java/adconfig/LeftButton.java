package adconfig;

/** A button left of the control bar's seek bar. */
public enum LeftButton {
    /**
     * Same values as RightButton, so either button can sit on either side.
     */
    PAUSE_RESUME,
    TOGGLE_SOUND
}
