/*
 * Leaves the player untouched in ERROR. Otherwise it hands the session to resumeFromStall, which
 * refills the queues and leaves STALL or STALL_PAUSE once both reach position plus buffer
 * duration.
 */
package media.player;

import callback.ClockListener;

import app.media.SourceSession;

public class StallExitCallback implements ClockListener {
    public final PlayerCore player;

    public StallExitCallback(PlayerCore player){
        this.player = player;
    }

    @Override
    public void accept(Object data) {
        SourceSession source = (SourceSession)data;
        if(player.state == PlayerCore.PlayerState.ERROR){
            return;
        }
        PlayerCore.resumeFromStall(this.player,source);
    }
}
