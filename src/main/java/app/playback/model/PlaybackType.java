package app.playback.model;

/** Which player shows the ad. */
public enum PlaybackType {
    /**
     * Shown without either cache player.
     */
    NOT_MOVIE,
    FULL_CACHE_PLAYER,
    PARTIAL_CACHE_PLAYER
}
