/*
 * Handles the video renderer becoming ready. After a first frame it stops the renderer, settles in
 * PAUSE and posts a screenshot task and a controller update to the main handlers. During
 * VIDEO_PREPARING it moves to AUDIO_PREPARING and picks the audio step from the track renderer's
 * state; any other state is logged.
 */
package media.player;

import callback.ClockListener;

import app.media.SourceSession;

import media.playback.TrackRenderer;

import app.ui2.ScreenshotTask;
import app.ui2.PlaybackEvents;

public class VideoReadyCallback implements ClockListener {
    public final PlayerCore player;

    public VideoReadyCallback(PlayerCore player){
        this.player = player;
    }

    @Override
    public void accept(Object data) {
        SourceSession source = (SourceSession)data;
        PlayerCore.PlayerState state = player.state;
        if(state == PlayerCore.PlayerState.FIRST_FRAME_RENDERING){
            // The first frame stays on screen while the renderer stops, and start later resumes
            // from PAUSE.
            player.videoRenderer.stop(source);
            player.state = PlayerCore.PlayerState.PAUSE;
            PlaybackEvents events = player.events;
            events.mainHandler.post(new ScreenshotTask(events));
            player.mainHandler.post(new ControllerUpdateTask(player));
        }else if(state == PlayerCore.PlayerState.VIDEO_PREPARING){
            player.state = PlayerCore.PlayerState.AUDIO_PREPARING;
            TrackRenderer trackRenderer = player.audioController;
            // 按 TrackRenderer.State 的声明序号分支
            int ordinal = trackRenderer.state.ordinal();
            TrackRenderer.RenderState nextState;
            // The branches follow RenderState declaration order. 0 and 6 switch to a playing state
            // and call onAudioPlayerReady, which moves to PLAYING if the player is still
            // AUDIO_PREPARING. 2 starts preparing the audio decoder and returns, and any other
            // value returns with the player left in AUDIO_PREPARING.
            if (ordinal != 0) {
                if (ordinal == 2) {
                    trackRenderer.state = TrackRenderer.RenderState.PREPARING_ENABLED;
                    trackRenderer.prepareDecoder(source);
                    return;
                }
                if (ordinal != 6) {
                    return;
                }
                nextState = TrackRenderer.RenderState.PLAYING_DISABLED;
            } else {
                nextState = TrackRenderer.RenderState.PLAYING_SOUND_TRACK_LESS;
            }
            trackRenderer.state = nextState;
            ((PlayerCore) trackRenderer.stateHandler).onAudioPlayerReady();
        }else{
            player.errorLogger.logMessage(String.format("onVideoPlayerReady unexpected state: %s", state));
        }
    }
}
