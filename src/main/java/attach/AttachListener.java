package attach;

/** Told on every tick of the shared timer while its ad is attached. */
public interface AttachListener {
    /**
     * Runs on the Timer thread outside the tracker's lock, so it may add or remove listeners.
     */
    void onTick();
}
