package creative;

/** What a tap on a hit area does; the click handlers switch on the ordinal. */
public enum ItemType {
    /**
     * Click handlers switch on the ordinal, so only append new types and never reorder.
     */
    NONE,
    REDIRECT,
    CLOSE,
    PLAY_IN_FULLSCREEN,
    PAUSE_RESUME,
    CLOSE_AD,
    CLOSE_FULLSCREEN,
    OPEN_URL
}
