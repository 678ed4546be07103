/*
 * Turns TimeAnimator ticks into playback times in microseconds and posts them to the player as
 * ClockTickHandler tasks. The first tick reports startTime unchanged, and each later tick adds
 * deltaTimeMs * 1000 to elapsedTime. With startTime 2,000,000 and 16 ms ticks, the reports are
 * 2,000,000, then 2,016,000, then 2,032,000. Ticks while paused are dropped, so time does not
 * advance during a pause.
 */
package app.media;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import media.player.ClockTickHandler;
import media.player.GuardedCallbackTask;
import media.player.PlayerCore;

@TargetApi(16)
public class PlaybackClock implements TimeAnimator.TimeListener {

    public interface ClockCallback {

    }

    public final ClockCallback callback;
    public boolean paused;
    public TimeAnimator animator;
    public long startTime;
    public long elapsedTime;
    public boolean firstFrame;

    public PlaybackClock(ClockCallback callback) {
        this.callback = callback;
        paused = false;
        animator = null;
        startTime = 0;
        elapsedTime = 0;
        firstFrame = true;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTimeMs) {
        if (paused) {
            return;
        }
        if (firstFrame) {
            firstFrame = false;
            long currentTimeUs = this.startTime;
            PlayerCore player = (PlayerCore) this.callback;
            ClockTickHandler tickHandler = new ClockTickHandler(player, currentTimeUs);
            player.handler.post(new GuardedCallbackTask(player, tickHandler));
            return;
        }
        // Accumulated in microseconds; startTime is added to the running total, not to each delta.
        long elapsedTime = this.elapsedTime + (deltaTimeMs * 1000);
        this.elapsedTime = elapsedTime;
        long currentTimeUs = this.startTime + elapsedTime;
        PlayerCore player = (PlayerCore) this.callback;
        ClockTickHandler tickHandler = new ClockTickHandler(player, currentTimeUs);
        player.handler.post(new GuardedCallbackTask(player, tickHandler));
    }

}
