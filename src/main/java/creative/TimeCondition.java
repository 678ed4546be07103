package creative;

/** The part of the movie during which something shows; startMs and endMs are positions in ms. */
public class TimeCondition {
    public enum Kind {
        ALWAYS,
        AFTER_COMPLETE,
        BEFORE_COMPLETE,
        /** From startMs (inclusive) to endMs (exclusive, optional). */
        RANGE,
        /** From startMs until the movie completes. */
        UNTIL_COMPLETE
    }

    public Kind kind;
    /**
     * For example, RANGE with startMs 2000 and endMs 5000 shows from 2.0 s up to just before 5.0
     * s. A null endMs leaves the range open.
     */
    public Integer startMs;
    public Integer endMs;
}
