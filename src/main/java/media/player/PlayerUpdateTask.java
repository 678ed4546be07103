/*
 * Runnable posted when a paused first frame is ready that calls onMoviePrepared on the wrapper's
 * listener, cast to PlayerCallbacks.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class PlayerUpdateTask implements Runnable {
    public final MediaPlayerWrapper player;

    public PlayerUpdateTask(MediaPlayerWrapper player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((PlayerCallbacks) player.listener).onMoviePrepared(player);
    }
}
