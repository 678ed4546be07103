/*
 * Tears down a failed player: it marks the player ERROR, stops the clock animator, releases the
 * audio controller, the video decoder and the loader, and empties both sample queues. It runs
 * inside GuardedPostCallbackTask. Only after the teardown does it post ErrorReportTask to the main
 * handler, so the listener hears of the error once resources are freed.
 */
package media.player;

import callback.ClockListener;

import ads.core.ErrorInfo;

import app.media.LoaderDispatcher;
import app.media.SourceSession;

import media.playback.SampleQueue;

import media.decoder.DecoderTrack;

public class ErrorStateCallback implements ClockListener {
    public final PlayerCore player;
    public final ErrorInfo error;

    public ErrorStateCallback(PlayerCore player, ErrorInfo error){
        this.player = player;
        this.error = error;
    }

    @Override
    public void accept(Object data) {
        SourceSession sourceSession = (SourceSession)data;
        // ERROR is set first; setVolume and both stall exit callbacks return at once when they see
        // it.
        this.player.state = PlayerCore.PlayerState.ERROR;

        this.player.stopAnimator();
        this.player.audioController.release(sourceSession);
        DecoderTrack decoder = sourceSession.decoder;
        if (decoder != null) {
            decoder.release();
            // Nulling the field lets reset's null check skip a second release.
            sourceSession.decoder = null;
        }
        ((LoaderDispatcher) this.player.demuxer).release();

        // Clears the audio queue by hand to the same empty state reset() leaves it in.
        SampleQueue audioQueue = this.player.audioQueue;
        audioQueue.pendingSamples.clear();
        audioQueue.readySamples.clear();
        audioQueue.endOfStream = false;
        audioQueue.lastTimeUs = 0L;
        this.player.videoQueue.flush();

        this.player.mainHandler.post(new ErrorReportTask(this));
    }
}
