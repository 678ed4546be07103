/*
 * Runnable posted when playback completes that calls onMovieComplete on the wrapper's listener,
 * cast to PlayerCallbacks.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class PlayerResetTask implements Runnable {
    public final MediaPlayerWrapper player;

    public PlayerResetTask(MediaPlayerWrapper player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((PlayerCallbacks) player.listener).onMovieComplete(player);
    }
}
