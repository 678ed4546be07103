/*
 * Holds one playback's audio and video decoders, its sample and sync queues, a volume flag and a
 * position; only the two queues are fixed at construction.
 */
package app.media;

import media.decoder.DecoderTrack;
import media.decoder.SyncState;
import media.playback.DecoderSession;
import media.playback.SampleQueue;

public class SourceSession {

    public DecoderSession audioDecoder;
    public DecoderTrack decoder;
    public boolean volumeOn;
    public final SampleQueue audioQueue;
    public final SyncState videoQueue;
    public long position;

    public SourceSession(SampleQueue audioQueue, SyncState videoQueue) {
        this.audioQueue = audioQueue;
        this.videoQueue = videoQueue;
    }

}
