package ads.core;

import app.playback.PlaybackSession;

/**
 * The internal load callback: the prepared session, or the error that stopped the load.
 */
public interface TrackFormats {
    void onLoaded(PlaybackSession session);

    void onError(ErrorInfo error);
}
