package adconfig;

/** What a tap on the layout itself does. */
public enum TapAction {
    NONE,
    TOGGLE_PLAYBACK,
    CLICK,
    /**
     * Shows or hides the overlays without touching playback.
     */
    TOGGLE_OVERLAYS
}
