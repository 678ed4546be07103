package app.adview.factory;

/**
 * Told once by CacheHolder when the cache mode changes.
 */
public interface CacheStateListener {
    /**
     * newState is the mode now in force.
     */
    void onStateChanged(CacheState newState);
}
