/*
 * Handles the arrival of media formats from the loader, and acts only while the player waits for
 * metadata. It moves the player to REQUESTING_SURFACE_FOR_FIRST_FRAME and creates the video
 * decoder. It then asks the view for a surface, sets up the audio side when an audio format
 * exists, and fills both sample queues one buffer duration past the current position.
 */
package media.player;

import android.media.MediaFormat;
import android.os.Handler;

import callback.ClockListener;

import app.media.SourceSession;

import media.playback.DecoderSession;
import media.playback.TrackRenderer;

import media.decoder.DecoderTrack;
import render.SampleSink;

public class MetadataPreparedCallback implements ClockListener {
    public final PlayerCore player;
    public final int trackIndex;
    public final MediaFormat videoFormat, audioFormat;

    public MetadataPreparedCallback(PlayerCore player, int trackIndex, MediaFormat videoFormat, MediaFormat audioFormat){
        this.player = player;
        this.trackIndex = trackIndex;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public void accept(Object data) {
        SourceSession sourceSession = (SourceSession)data;
        // In any other state it only logs, so a late or repeated metadata callback changes
        // nothing.
        if(player.state != PlayerCore.PlayerState.WAITING_METADATA){
            player.errorLogger.logMessage(String.format("onMetaDataPrepared unexpected state: %s",player.state.toString()));
        }else{
            player.state = PlayerCore.PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
            SampleSink sampleSink = player.videoRenderer;
            // The decoder gets a Handler on the video renderer's looper and the renderer itself as
            // its sample sink, and is stored in the session so reset and the error teardown can
            // release it.
            sourceSession.decoder = new DecoderTrack(videoFormat, new Handler(sampleSink.handler.getLooper()), sampleSink);
            // The surface request is answered by onSurfaceAvailable, which in this state attaches
            // the surface and moves to FIRST_FRAME_RENDERING.
            player.surfaceView.dispatchSurface();
            // The audio queue is only enabled when an audio format exists; isReadyAt ignores
            // audio end of stream while it is disabled.
            player.audioQueue.enabled = audioFormat != null;
            if(audioFormat != null){
                TrackRenderer trackRenderer = player.audioController;
                // The sound track is created only once, from the sound-track-less init state, and
                // its enabled flag follows the session's volumeOn flag.
                if(trackRenderer.state == TrackRenderer.RenderState.INIT_SOUND_TRACK_LESS){
                    boolean isAudioEnabled = sourceSession.volumeOn;
                    trackRenderer.state = isAudioEnabled ? TrackRenderer.RenderState.INIT_ENABLED : TrackRenderer.RenderState.INIT_DISABLED;
                    sourceSession.audioDecoder = new DecoderSession(audioFormat, trackRenderer.handler.getLooper(), trackRenderer);
                }
            }
            // Example: position 0 with a buffer duration of 2,000,000 µs fills both queues toward
            // 2,000,000.
            player.fillBuffers(sourceSession.position + player.bufferDurationUs);
        }
    }
}
