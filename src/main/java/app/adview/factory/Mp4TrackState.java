package app.adview.factory;

/**
 * Told once by CacheHolder when the cache mode changes.
 */
public interface Mp4TrackState {
    void onStateChanged(CacheState newState);
}
