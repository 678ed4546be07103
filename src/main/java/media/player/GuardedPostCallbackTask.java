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
            // Runs the error-state callback; if that throws too, the listener is told at once
            // instead of queuing the error state again, which would repeat without end.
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
            player.mainHandler.post(new ErrorReportTask(errorStateCallback));
        }
    }
}
