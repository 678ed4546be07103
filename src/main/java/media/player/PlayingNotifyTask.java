/*
 * Reports a pause to the listener through onMoviePause; pause posts it to the main handler when it
 * moves to PAUSE or STALL_PAUSE.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class PlayingNotifyTask implements Runnable {
    public final PlayerCore player;

    public PlayingNotifyTask(PlayerCore player){
        this.player = player;
    }

    @Override
    public void run() {
        ((PlayerCallbacks)player.listener).onMoviePause(player);
    }
}
