package ad.controller;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import ads.core.FiveAdHolder;
import ads.model.AdSize;
import app.playback.TrackHolder;

public class BannerAdLoader {
  public static final AdFlag DEFAULT_FORMAT = AdFlag.CUSTOM_LAYOUT;

  public final TrackHolder adRequest;
  public final AdOverlayView adView;
  public final AdController controller;
  /**
   * Taken from the shared factory instance when the loader is created.
   */
  public final AdEnvironment environment = AdEnvironmentFactory.getInstance().environment;

  /**
   * 배너 광고를 로드한다.
   *
   * @param context 광고를 띄우고자하는 화면의 context
   * @param slotId 게재 ID
   * @param holder 광고 holder
   * @param adFrame 광고를 출력하기 위한 컨테이너
   */
  public BannerAdLoader(Context context, String slotId, FiveAdHolder holder, FrameLayout adFrame, boolean requiresFeature,
                        boolean autoPlay) {
    this.adRequest = environment.requestFactory.createSession(slotId, DEFAULT_FORMAT, requiresFeature, autoPlay);
    this.adView = new AdOverlayView(context, environment);
    this.controller = new AdController(context, environment, adRequest, adView, holder);
    // If adding to the frame fails, the error is logged and rethrown, so construction fails.
    try {
      adFrame.addView(this.adView);
    } catch (Exception e) {
      environment.logger.logError(e);
      throw e;
    }
  }

  /**
   * Scale by the original banner ratio.
   * @param width width of the view.
   * @return height matching the banner ratio, or 0 if the ad is not loaded.
   */
  public int scaleByRatio(int width) {
    // For example, width 320 with a 1280x720 banner gives 320*720/1280 = 180. Integer division
    // truncates.
    AdSize banner = adView.videoSize;
    if (controller.getState() == LoadState.LOADED && banner != null) {
      return width * banner.height / banner.width;
    }
    return 0;
  }

  /**
   * 배너를 주어진 크기 안에 비율을 유지하여 가운데 배치한다.
   *
   * @param maxWidth 최대 가로길이
   * @param maxHeight 최대 세로길이
   */
  public void fitToBounds(int maxWidth, int maxHeight) {
    AdSize video = adView.videoSize;
    if (video == null) {
      return;
    }
    // Compares aspect ratios by cross multiplication, with no fractions. For example, 1280x720
    // into 400x400 is width-limited: 400x225, centred. Nothing changes while the video size is
    // unknown.
    if (video.width * maxHeight < video.height * maxWidth) {
      adView.setLayoutParams(new FrameLayout.LayoutParams(video.width * maxHeight / video.height, maxHeight, Gravity.CENTER));
    } else {
      adView.setLayoutParams(new FrameLayout.LayoutParams(maxWidth, video.height * maxWidth / video.width, Gravity.CENTER));
    }
  }

}
