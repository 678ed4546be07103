package creative;

/** Why an overlay view covers the movie, as reported to viewability measurement. */
public enum Obstruction {
    /**
     * One-to-one with the measurement purposes of the same names.
     */
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
