/*
 * Runs a ClockListener with the renderer's session on the renderer's handler. Any Throwable it
 * raises is turned into a player error report.
 */
package media.playback;

import callback.ClockListener;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class CallbackRunner implements Runnable {
  // instance ---------------------------------------------------------------------------------------------------------
  public final TrackRenderer renderer;
  public final ClockListener callback;

  @Override
  public void run () {
    try {
      // Catching Throwable keeps a listener failure from escaping into the looper thread.
      // reportError posts it to the front of the player's queue.
      callback.accept(renderer.session);
    } catch (Throwable e) {
      renderer.reportError(new ErrorInfo(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION, null, e, null));
    }
  }

  // construction -----------------------------------------------------------------------------------------------------
  public CallbackRunner (TrackRenderer renderer, ClockListener callback) {
    this.renderer = renderer;
    this.callback = callback;
  }
}
