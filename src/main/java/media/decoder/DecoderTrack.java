package media.decoder;

import ads.core.ErrorInfo;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import app.media.MediaSample;

import media.codec.FrameBuffer;
import media.codec.InputBuffer;
import media.codec.VideoCodec;
import media.player.ErrorStateCallback;
import media.player.GuardedCallbackTask;
import media.player.GuardedPostCallbackTask;
import media.player.PlayerCore;
import media.player.VideoReadyCallback;

import render.SampleSink;

/**
 * The video decoder of a session, the counterpart of DecoderSession for the picture. It feeds the
 * session's video samples to its codec and keeps the decoded frames until the clock renders them.
 * The first frame at or after positionUs is rendered at once and reported as VideoReadyCallback.
 * Codec callbacks run on the handler's looper; those from a codec that is no longer current are
 * dropped.
 */
@TargetApi(16)
public class DecoderTrack implements VideoCodec.Callback {
    public enum State {
        INIT, // no codec
        PREPARING, // codec started, waiting for the first frame
        READY, // first frame shown
        PLAYING, // the clock renders the frames
        ERROR,
    }

    public final MediaFormat format;
    public final Handler handler;
    public final SampleSink sink;
    /**
     * Changed only on the handler's looper, like the codec callbacks that read it.
     */
    public State state;
    public long positionUs;
    /**
     * Decoded frames not yet rendered, oldest first, in the order the codec gave them.
     */
    public final ArrayDeque<FrameBuffer> frames = new ArrayDeque<>();
    /**
     * The only codec whose callbacks count; senders that are not it are stale.
     */
    public VideoCodec codec;

    public DecoderTrack(MediaFormat format, Handler handler, SampleSink sink) {
        this.format = format;
        this.handler = handler;
        this.sink = sink;
        this.state = State.INIT;
    }

    /**
     * True when the oldest decoded frame is due at timeUs.
     */
    public boolean hasFrameDue(long timeUs) {
        // For example, an oldest frame at 40000 µs is due once timeUs reaches 40000.
        return !frames.isEmpty() && frames.peekFirst().info.presentationTimeUs <= timeUs;
    }

    @Override
    public boolean onInputAvailable(VideoCodec sender, InputBuffer inputBuffer) {
        // False makes CodecDriver offer the slot again after 100 ms.
        if (sender != codec || state == State.INIT || state == State.ERROR) {
            return false;
        }

        SyncState stream = sink.session.videoQueue;
        MediaSample next = stream.samples.pollFirst();
        if (next == null) {
            // No sample queued yet, so the slot is retried later.
            return false;
        }

        // Fed samples are kept so that a new codec can start again from the last sync sample.
        stream.entries.addLast(next);
        // Records the newest key frame fed, the point a new codec restarts from.
        if ((next.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            stream.targetTimeUs = next.timeUs;
        }

        // clear and rewind go through Buffer, so they resolve to Buffer's methods and not to the
        // ByteBuffer overrides added in Java 9.
        ByteBuffer buffer = inputBuffer.buffer;
        ((Buffer) buffer).clear();
        // The sample must fit the slot; put throws BufferOverflowException otherwise.
        buffer.put(next.data, next.offset, next.size);
        ((Buffer) buffer).rewind();
        // The size comes from the sample, because after rewind the limit still spans the whole
        // slot.
        codec.queueInput(inputBuffer, next, next.size);
        return true;
    }

    @Override
    public void onOutputAvailable(VideoCodec sender, FrameBuffer frameBuffer) {
        if (sender != codec) {
            return;
        }

        switch (state) {
            case PREPARING:
                // Frames before the position only lead up to it from the sync sample.
                if (frameBuffer.info.presentationTimeUs < positionUs) {
                    // Released without rendering, so the codec gets the slot back.
                    codec.releaseOutput(frameBuffer, false);
                    return;
                }
                // Set before posting, so later frames are queued and only this one triggers the
                // ready callback.
                state = State.READY;
                codec.releaseOutput(frameBuffer, true);
                PlayerCore player = (PlayerCore) sink.listener;
                // Posted to the player's looper rather than run on the codec's.
                player.handler.post(new GuardedCallbackTask(player, new VideoReadyCallback(player)));
                break;
            case READY:
            case PLAYING:
                frames.addLast(frameBuffer);
                break;
            // In INIT or ERROR the frame is not kept.
            default:
                break;
        }
    }

    @Override
    public void onFormatChanged(VideoCodec sender, MediaFormat mediaFormat) {
        // The codec draws to the surface, so the output format needs no handling.
    }

    @Override
    public void onError(VideoCodec sender, ErrorInfo error) {
        // A stale codec's error is ignored; it must not put the current track into ERROR.
        if (sender != codec) {
            return;
        }

        reportError(error);
    }

    /**
     * Only the first error is reported; it puts the player into ERROR ahead of its queued work.
     */
    public void reportError(ErrorInfo error) {
        if (state == State.ERROR) {
            return;
        }

        state = State.ERROR;
        PlayerCore player = (PlayerCore) sink.listener;
        ErrorStateCallback errorCallback = new ErrorStateCallback(player, error);
        // Goes ahead of the player's queued work, so that work runs after the player is in ERROR.
        player.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(player, errorCallback));
    }

    /**
     * Releases the codec and drops the decoded frames; the track can be prepared again.
     */
    public void release() {
        if (codec != null) {
            // Released before the frames are dropped. Their indexes belonged to this codec and
            // mean nothing to a new one.
            codec.release();
            codec = null;
        }
        frames.clear();
        // Back to INIT, so the track can be prepared with a new codec.
        state = State.INIT;
    }
}
