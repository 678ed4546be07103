/*
 * Runs on the main handler, casts the player's listener to PlayerCallbacks and reports the owning
 * callback's error through onMoviePlayerError.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class ErrorReportTask implements Runnable {
    public final ErrorStateCallback owner;

    public ErrorReportTask(ErrorStateCallback owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        ((PlayerCallbacks)owner.player.listener).onMoviePlayerError(this.owner.error);
    }
}
