package render;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.media.SourceSession;

import media.codec.AsyncCodec;
import media.codec.CodecDriver;
import media.decoder.DecoderTrack;
import media.decoder.SyncState;

/**
 * Drives the session's video decoder onto a surface: the video counterpart of
 * TrackRenderer.prepareDecoder. Everything runs on the looper given to the constructor.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleSink {
    /**
     * Bound to the looper given here, not to the decoder's looper.
     */
    public final Handler handler;
    public final SourceSession session;
    public final SampleSinkListener listener;

    public SampleSink(Looper looper, SourceSession session, SampleSinkListener listener) {
        this.handler = new Handler(looper);
        this.session = session;
        this.listener = listener;
    }

    /**
     * Creates the codec for the decoder's format, configures it with the surface and starts
     * feeding from the last sync sample fed before; only an idle decoder is started.
     */
    public void attachSurface(SourceSession session, Surface surface) {
        DecoderTrack track = session.decoder;
        // Returns without change unless there is a decoder in INIT, so a repeat call while
        // PREPARING does nothing.
        if (track == null || track.state != DecoderTrack.State.INIT) {
            return;
        }

        // Fed samples go back in front of the pending ones, in time order.
        SyncState stream = session.videoQueue;
        // Moving from the tail of entries to the head of samples keeps time order. For example,
        // entries [a, b] and samples [c] become samples [a, b, c].
        while (!stream.entries.isEmpty()) {
            stream.samples.addFirst(stream.entries.pollLast());
        }
        // Decoding restarts from the session position with no frames queued.
        track.positionUs = session.position;
        track.frames.clear();
        // Set before the codec exists, so a call made meanwhile returns early at the INIT check.
        track.state = DecoderTrack.State.PREPARING;

        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(track.format.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            track.reportError(new ErrorInfo(ErrorCode.CODEC_CONFIGURE_ERROR, null, e, null));
            return;
        }
        // From Lollipop a CodecDriver is used, before it an AsyncCodec. Both take the decoder's
        // looper, not this sink's.
        track.codec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new CodecDriver(codec, track, track.handler.getLooper()) :
                new AsyncCodec(codec, track, track.handler.getLooper());
        track.codec.configure(track.format, surface);
    }

    /**
     * Releases the codec; the decoder returns to INIT and keeps its samples.
     */
    public void stop(SourceSession session) {
        DecoderTrack track = session.decoder;
        if (track != null) {
            // Without a decoder there is nothing to release.
            track.release();
        }
    }

    /**
     * Called when playback completes or stalls; it stops the decoder as pause does.
     */
    public void update(SourceSession session) {
        stop(session);
    }

    public interface SampleSinkListener {
    }
}
