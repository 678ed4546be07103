package app.media;

import callback.ClockListener;
import media.player.GuardedCallbackTask;
import media.player.MetadataPreparedCallback;
import media.player.PlayerCore;

/**
 * Hands bytes read from disk or downloaded to the parser on the loader thread: once the moov box
 * is read the player gets the formats, then the samples now complete are queued. Loading stops
 * while every present track has more than enough samples queued.
 */
public class SampleAppendTask implements ClockListener<LoadState> {

    public final LoaderDispatcher dispatcher;
    public final CacheLoader loader;
    public final int size;
    public final int dataOffset;
    public final int fileOffset;
    public final byte[] data;

    public SampleAppendTask(LoaderDispatcher dispatcher, CacheLoader loader, int size, int dataOffset, int fileOffset, byte[] data) {
        this.dispatcher = dispatcher;
        this.loader = loader;
        this.size = size;
        this.dataOffset = dataOffset;
        this.fileOffset = fileOffset;
        this.data = data;
    }

    @Override
    public void accept(LoadState state) {
        if (state.state == LoadState.State.ERROR) {
            return;
        }
        // Appended at its file offset before any parsing, so the parser sees every byte received.
        state.buffer.append(fileOffset, data, dataOffset, size);
        MediaTrackReader parser = state.parser;
        if (state.state == LoadState.State.WAITING_METADATA) {
            // Until the moov box is complete nothing is read; the bytes wait in the buffer for the
            // next task.
            if (!parser.parseMetadata(state.buffer)) {
                return;
            }
            // Set before posting, so the player gets the formats only once.
            state.state = LoadState.State.RECEIVED_METADATA;
            // The formats reach the player on its handler thread, not on the loader thread.
            PlayerCore player = (PlayerCore) dispatcher.eventSink;
            player.handler.post(new GuardedCallbackTask(player,
                    new MetadataPreparedCallback(player, 0, parser.videoFormat, parser.audioFormat)));
        }
        MediaTracks.SampleLists samples = parser.readSamples(state.buffer);
        // An absent track counts as full, so it never keeps the loading going.
        boolean videoFull = dispatcher.enqueueVideo(samples.videoSamples) || parser.videoFormat == null;
        boolean audioFull = dispatcher.enqueueAudio(samples.audioSamples) || parser.audioFormat == null;
        if (videoFull && audioFull) {
            // Stops only when both tracks are full; a track that is short keeps the reading going.
            loader.stopLoading();
        }
    }

}
