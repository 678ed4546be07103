/*
 * Runs on the renderer thread through CallbackRunner once the decoder receives its first non-empty
 * output buffer. It moves the renderer from either preparing state to PLAYING_ENABLED and resumes
 * the clock that prepareDecoder left paused.
 */
package media.playback;

import callback.ClockListener;

import app.media.SourceSession;

import media.player.PlayerCore;

public class TrackStateHandler implements ClockListener {
    public final TrackRenderer renderer;

    @Override
    public void accept(Object o) {
        SourceSession sourceSession = (SourceSession) o;
            // Every other state is left unchanged, so a notification that arrives after stop or
            // release does nothing.
            switch (renderer.state) {
                case INIT_SOUND_TRACK_LESS:
                    break;
                case PLAYING_SOUND_TRACK_LESS:
                    break;
                case INIT_ENABLED:
                    break;
                // Only a fresh start also tells the player that audio is ready.
                case PREPARING_ENABLED:
                    renderer.state = TrackRenderer.RenderState.PLAYING_ENABLED;
                    ((PlayerCore)renderer.stateHandler).resumeClock();
                    ((PlayerCore)(renderer.stateHandler)).onAudioPlayerReady();
                    break;
                case PREPARING_UNMUTE:
                    // Unmuting only needs the clock resumed; audio is not started again
                    // here.
                    renderer.state = TrackRenderer.RenderState.PLAYING_ENABLED;
                    ((PlayerCore)renderer.stateHandler).resumeClock();
                    break;
                case PLAYING_ENABLED:
                    break;
                case INIT_DISABLED:
                    break;
                case PLAYING_DISABLED:
                    break;
            }


        }



    public TrackStateHandler (TrackRenderer renderer) {
        this.renderer = renderer;
    }
}
