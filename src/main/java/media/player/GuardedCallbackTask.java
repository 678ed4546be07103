/*
 * Runs one player callback with the shared session and catches any Throwable from it. The throw
 * becomes an uncaught-exception ErrorInfo, whose ErrorStateCallback is queued through
 * GuardedPostCallbackTask.
 */
package media.player;

import callback.ClockListener;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class GuardedCallbackTask implements Runnable {
    public final PlayerCore player;
    public final ClockListener callback;

    public GuardedCallbackTask(PlayerCore player,ClockListener callback){
        this.player = player;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.accept(player.session);
        } catch (Throwable e) {
            // 播放器的状态转移
            ErrorInfo errorInfo = new ErrorInfo(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION,
                    null,
                    e,
                    null
            );

            ErrorStateCallback errorStateCallback = new ErrorStateCallback(player, errorInfo);
            // Posting to the front of the queue makes the error teardown run before tasks already
            // waiting on the handler.
            player.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(player, errorStateCallback));
        }
    }
}
