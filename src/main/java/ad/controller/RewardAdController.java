package ad.controller;

import android.app.Activity;

import ads.asset.AssetGroup;
import ads.core.AdHolder;
import ads.util.ReadResult;
import app.playback.AdRequest;
import app.playback.PlaybackSession;

/**
 * 리워드 광고를 위한 컨트롤러이다.
 */
public class RewardAdController {
  public static final AdFlag FORMAT = AdFlag.VIDEO_REWARD;

  public final AdController adController;
  public final AdRequest adRequest;

  public RewardAdController(final Activity context, String publisherId, AdHolder listener) {
    final AdEnvironment settings = AdEnvironmentFactory.getInstance().environment;
    // The format is fixed to VIDEO_REWARD. Both flags are fixed here, whereas BannerAdLoader takes
    // them from its caller.
    this.adRequest = settings.requestFactory.create(publisherId, FORMAT, false, true);
    // No overlay view is passed. The surface is read from the controller's refs at show time.
    this.adController = new AdController(context, settings, adRequest, null, listener);
  }

  /**
   * 로드된 광고를 전체화면으로 재생한다.
   *
   * @param context 전체화면으로 재생할 부모 액티비티. null 이면 현재 액티비티를 찾아 사용한다.
   * @return 재생 성공 여부.
   */
  public boolean show(Activity context) {
    // Returns false unless the ad is loaded and the surface, session and video asset all exist.
    if (adController.getLoadState() == LoadState.LOADED) {
      AdSurface currentView = adController.surfaceRef.get();
      PlaybackSession adData = adController.sessionRef.get();
      AssetGroup asset = adController.getAssetGroup();
      if (currentView != null && adData != null && asset != null && asset.video != null) {
        // With no activity given, a failed lookup logs its message and returns false.
        if (context == null) {
          ReadResult result = adController.findActivity();
          if (!result.success) {
            adController.environment.logger.logMessage(result.error.getMessage());
            return false;
          }
          context = (Activity) result.value;
        }
        // The position is captured now and given to the task posted on the controller's handler.
        // True means posted, not played.
        int prevTime = currentView.getCurrentPosition();
        adController.handler.post(new AdPlaybackTask(adController, context, currentView, adData, asset, prevTime));
        return true;
      }
    }
    return false;
  }

}
