package stats;

import java.util.Map;

import ads.creative.Creative;
import ads.model.AdResponse;
import app.playback.TrackHolder;
import settings.Settings;
import tracking.EventKind;

/** One stats event of an ad, with the state of the slot when it was made. */
public class AdEvent {
    public final AdResponse info;
    public final TrackHolder request;
    public final EventKind kind;
    public final PlaybackMode mode;
    public final Settings settings;
    public final Creative creative;
    public final boolean cached;
    public final long position;
    public final long loadTimestamp;
    public final double progress;
    /** Event specific values, sent with the event. */
    public Map<String, String> extras;
    /** Set on a redirect that must not count as a tracked click. */
    public boolean skipTracking;

    /**
     * The constructor leaves extras null and skipTracking false.
     */
    public AdEvent(AdResponse info, TrackHolder request, EventKind kind, PlaybackMode mode, Settings settings, Creative creative,
                   boolean cached, long position, long loadTimestamp, double progress) {
        this.info = info;
        this.request = request;
        this.kind = kind;
        this.mode = mode;
        this.settings = settings;
        this.creative = creative;
        this.cached = cached;
        this.position = position;
        this.loadTimestamp = loadTimestamp;
        this.progress = progress;
    }
}
