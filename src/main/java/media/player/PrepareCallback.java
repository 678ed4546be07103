/*
 * Starts a fresh load from INIT: it moves to WAITING_METADATA, releases the loader, gives it a new
 * LoadState and Handler, and posts LoaderInitializer to it. Any throw during that setup queues the
 * ERROR teardown with a prepare-failed code. Both prepare and reset queue this callback; reset
 * first returns the state to INIT.
 */
package media.player;

import android.os.Handler;

import callback.ClockListener;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import app.media.LoaderDispatcher;
import app.media.LoaderInitializer;
import app.media.LoadState;
import app.media.SourceSession;

public class PrepareCallback implements ClockListener {
    public final PlayerCore core;

    public PrepareCallback(PlayerCore core){
        this.core = core;
    }

    @Override
    public void accept(Object data) {
        SourceSession sourceSession = (SourceSession)data;
        // Outside INIT it only logs, so a second prepare does nothing until reset restores INIT.
        if (core.state != PlayerCore.PlayerState.INIT) {
            core.errorLogger.logMessage(String.format("prepare unexpected state: %s", core.state.toString()));
            return;
        }

        core.state = PlayerCore.PlayerState.WAITING_METADATA;

        try {
            // 1. 原有素材处理对象的解放
            LoaderDispatcher dispatcher = (LoaderDispatcher) core.demuxer;
            dispatcher.release();
            // 2. 素材处理对象的新建和初始化
            dispatcher.loaderState = new LoadState();
            dispatcher.handler = new Handler(dispatcher.looper);
            dispatcher.postToLoader(new LoaderInitializer(dispatcher));
        } catch (Throwable e) {
            // 3a. 播放器的状态转移
            ErrorInfo errorInfo = new ErrorInfo(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED,
                    null,
                    e,
                    null
            );

            // prepare 的过程中发生异常
            ErrorStateCallback errorStateCallback = new ErrorStateCallback(core, errorInfo);
            // Posting at the front puts the teardown ahead of tasks already waiting on the
            // handler.
            core.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(core, errorStateCallback));
        }
    }
}
