package app.media;

import media.decoder.DecoderTrack;
import media.decoder.SyncState;
import media.playback.DecoderSession;
import media.playback.SampleQueue;

public class SourceSession {

    public DecoderSession source;
    public DecoderTrack decoder;
    public boolean ready;
    public final SampleQueue primaryStream;
    public final SyncState secondaryStream;
    public long position;

    public SourceSession(SampleQueue primaryStream, SyncState secondaryStream) {
        this.primaryStream = primaryStream;
        this.secondaryStream = secondaryStream;
    }

}
