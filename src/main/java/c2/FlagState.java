package c2;

/**
 * A setting that is unset, on, off, or forced off (a forced off wins over every other state).
 */
public enum FlagState {
    UNSPECIFIED(0),
    ENABLED(1),
    DISABLED(2),
    FORCE_DISABLED(3);

    /**
     * A fixed code per state that does not depend on declaration order.
     */
    public final int value;

    FlagState(int value) {
        this.value = value;
    }
}
