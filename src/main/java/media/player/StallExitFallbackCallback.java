/*
 * Makes the same ERROR check as the stall exit callback, and otherwise calls resumeFromStall with
 * the session. That refills the buffers and leaves the stalled state once they reach the target.
 */
package media.player;

import callback.ClockListener;

import app.media.SourceSession;

public class StallExitFallbackCallback implements ClockListener {
    public final PlayerCore player;

    public StallExitFallbackCallback(PlayerCore player){
        this.player = player;
    }

    @Override
    public void accept(Object data) {
        SourceSession source = (SourceSession)data;
        if(this.player.state == PlayerCore.PlayerState.ERROR){
            return;
        }
        PlayerCore.resumeFromStall(this.player,source);
    }
}
