/*
 * Runnable posted by pause that calls onMoviePause on the wrapper's listener, cast to
 * PlayerCallbacks.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class PlayerStopTask implements Runnable {
    public final MediaPlayerWrapper player;

    public PlayerStopTask(MediaPlayerWrapper player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((PlayerCallbacks) player.listener).onMoviePause(player);
    }
}
