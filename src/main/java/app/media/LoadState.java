package app.media;

import java.util.ArrayDeque;
import media.util.ByteChain;

/**
 * The loader's state, shared with the player: the parser, the bytes received so far and the
 * samples queued for each track (each queue guarded by its lock).
 */
public class LoadState {

    /**
     * In ERROR, ReadyTask and SampleAppendTask do nothing.
     */
    public enum State { WAITING_METADATA, RECEIVED_METADATA, ERROR }

    /**
     * SampleAppendTask moves this on once the moov box parses.
     */
    public State state = State.WAITING_METADATA;
    public MediaTrackReader parser;
    public ByteChain buffer;
    public LoaderListener source;
    public final Object videoLock = new Object();
    public final Object audioLock = new Object();
    /**
     * Touch each queue only while holding its lock, videoLock or audioLock.
     */
    public final ArrayDeque<MediaSample> videoSamples = new ArrayDeque<>();
    public final ArrayDeque<MediaSample> audioSamples = new ArrayDeque<>();

}
