package media.player;

import callback.ClockListener;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class GuardedPostCallbackTask implements Runnable {
    public final PlayerCore player;
    public final ClockListener callback;

    public GuardedPostCallbackTask(PlayerCore player,ClockListener callback){
        this.player = player;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Runs the error-state callback; if that throws too, another error task is queued,
            // which can repeat without end.
            callback.accept(player.clock);
        } catch (Throwable e) {
            // 播放器的状态转移
            ErrorInfo errorInfo = new ErrorInfo(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION,
                    null,
                    e,
                    null
            );

            ErrorStateCallback errorStateCallback = new ErrorStateCallback(player, errorInfo);
            player.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(player, errorStateCallback));
        }
    }
}
