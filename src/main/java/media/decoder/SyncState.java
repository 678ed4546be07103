package media.decoder;

import java.util.ArrayDeque;

import app.media.MediaSample;

/**
 * The video sample queue. samples are not fed to the decoder yet; entries are fed ones, kept from
 * the newest sync sample the clock has reached, so that a new decoder can be fed again from there.
 */
public class SyncState {
    public final ArrayDeque<MediaSample> samples = new ArrayDeque<>();
    public final ArrayDeque<MediaSample> entries = new ArrayDeque<>();

    // true once the last sample of the stream is queued; lastTimeUs is the newest queued time
    public boolean endOfStream = false;
    public long lastTimeUs = 0;

    // time of the newest sync sample fed, and the one entries were last trimmed to
    public long targetTimeUs = 0;
    public long appliedTimeUs = 0;

    /**
     * Returns every field to its start value, as for a new stream. Both queues are emptied, so
     * nothing is left to feed a new decoder again from.
     */
    public void flush() {
        samples.clear();
        entries.clear();
        endOfStream = false;
        lastTimeUs = 0;
        targetTimeUs = 0;
        appliedTimeUs = 0;
    }
}
