package stats;

import ads.core.ErrorInfo;
import app.playback.PlaybackSession;
import app.playback.TrackHolder;
import settings.Settings;

/** One error report of an ad slot. The session is null when the slot failed before it loaded. */
public class AdError {
    public final PlaybackSession session;
    public final TrackHolder request;
    public final ErrorInfo error;
    /**
     * The slot's settings at the time of the error. Their fields are final, so they keep those
     * values.
     */
    public final Settings settings;
    public final long position;

    public AdError(PlaybackSession session, TrackHolder request, ErrorInfo error, Settings settings, long position) {
        this.session = session;
        this.request = request;
        this.error = error;
        this.settings = settings;
        this.position = position;
    }
}
