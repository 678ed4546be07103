/*
 * Runnable that reports a PlayerCore as prepared by calling onMoviePrepared on its listener, cast
 * to PlayerCallbacks.
 */
package media.player;

import ad.controller.PlayerCallbacks;

public class ControllerUpdateTask implements Runnable {
    public final PlayerCore controller;

    public ControllerUpdateTask(PlayerCore controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ((PlayerCallbacks) controller.listener).onMoviePrepared(controller);
    }
}
