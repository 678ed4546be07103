/*
 * Reports the movie's completion to the listener, cast to PlayerCallbacks, by calling
 * onMovieComplete with the player.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class PlayerCallbackTask implements Runnable {
    public final PlayerCore player;

    public PlayerCallbackTask(PlayerCore player){
        this.player = player;
    }

    @Override
    public void run() {
        ((PlayerCallbacks)player.listener).onMovieComplete(player);
    }
}
