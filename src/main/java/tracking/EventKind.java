package tracking;

/** The kind of a stats event sent for an ad. */
public enum EventKind {
    /**
     * The test compares events by these names, so renaming a constant breaks it.
     */
    QUESTIONNAIRE,
    REDIRECT,
    CLOSE,
    OPEN_URL,
    REPLAY,
    READY,
    LOAD,
    VIEW_THROUGH,
    PAUSE,
    RESUME,
    SEEK,
    EXIT_FULL_SCREEN,
    STALLED,
    RECOVERED
}
