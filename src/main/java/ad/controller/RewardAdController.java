/*
 * Creates a reward-format session and its AdController with no overlay view. A loaded ad can then
 * be played by posting an AdPlaybackTask on the controller's main handler.
 */
package ad.controller;

import android.app.Activity;

import ads.core.FiveAdHolder;
import ads.creative.Creative;
import app.playback.PlaybackSession;
import app.playback.TrackHolder;
import util.ReadResult;

/**
 * 리워드 광고를 위한 컨트롤러이다.
 */
public class RewardAdController {
  public static final AdFlag FORMAT = AdFlag.VIDEO_REWARD;

  public final AdController adController;
  public final TrackHolder adRequest;

  public RewardAdController(final Activity context, String slotId, FiveAdHolder listener) {
    final AdEnvironment environment = AdEnvironmentFactory.getInstance().environment;
    this.adRequest = environment.requestFactory.createSession(slotId, FORMAT, false, true);
    this.adController = new AdController(context, environment, adRequest, null, listener);
  }

  /**
   * 로드된 광고를 전체화면으로 재생한다.
   *
   * @param context 전체화면으로 재생할 부모 액티비티. null 이면 현재 액티비티를 찾아 사용한다.
   * @return 재생 성공 여부.
   */
  public boolean show(Activity context) {
    if (adController.getState() == LoadState.LOADED) {
      AdSurface currentView = adController.adView.get();
      PlaybackSession adData = adController.adData.get();
      Creative asset = adController.getSlotConfig();
      // Playback needs a loaded state, the controller's view and session, and a slot config with a
      // video; if any piece is missing, show returns false without posting.
      if (currentView != null && adData != null && asset != null && asset.video != null) {
        if (context == null) {
          // A null activity is looked up through the controller; if that fails, the error is
          // logged and nothing plays.
          ReadResult result = adController.findActivity();
          if (!result.success) {
            adController.environment.logger.logMessage(result.error.describe());
            return false;
          }
          context = (Activity) result.value;
        }
        int prevTime = currentView.getCurrentPosition();
        // The playback work is only posted, so true means it was scheduled, together with the
        // position captured just before.
        adController.mainHandler.post(new AdPlaybackTask(adController, context, currentView, adData, asset, prevTime));
        return true;
      }
    }
    return false;
  }

}
