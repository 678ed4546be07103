package ads.util;

/** The current time in ms since the epoch. */
public interface TimeProvider {
    /**
     * Wall-clock ms since the epoch; differences give elapsed ms.
     */
    long getNow();
}
