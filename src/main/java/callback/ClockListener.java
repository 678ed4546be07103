package callback;

/**
 * One step run on the player's or the loader's looper.
 */
public interface ClockListener<T> {
    /**
     * Runs on the looper's thread, so blocking here stalls everything else on that looper.
     */
    void accept(T data);
}
