package ad.controller;

import android.content.Context;
import android.view.View;

import ads.core.FiveAdHolder;
import app.playback.PlaybackSession;

import java.util.List;

/**
 * 네이티브 광고 API wrapper class
 */
public class NativeAdWrapper implements AdConfig
{
  public final AdHolderView adView;

  public NativeAdWrapper(Context context, String slotId, int page) {
    // autoLoad defaults to true.
    this(context, slotId, page, true);
  }

  /**
   * @param autoLoad passed on to the ad view
   */
  public NativeAdWrapper(Context context, String slotId, int page, boolean autoLoad) {
    this.adView = new AdHolderView(context, slotId, new FiveAdHolder(this), page, true, autoLoad);
  }

  public View getAdView() {
    return adView;
  }

  public String getTitle() {
    return adView.getAdTitle();
  }

  public String getAdvertiser() {
    return adView.getAdvertiserName();
  }

  public String getButtonText() {
    return adView.getButtonText();
  }

  public String getDescription() {
    return adView.getDescriptionText();
  }

  public void startPlayback() {
    adView.startPlayback();
  }

  /**
   * 클릭 이벤트를 수신할 view들을 지정한다
   * @param background 사용되지 않는다.
   * @param exit 클릭 시 광고의 클릭 URL 을 연다.
   * @param clickViews 클릭 시 광고 클릭을 처리한다.
   */
  public void registerClickViews(View background, View exit, List<View> clickViews) {
    // exit opens the session's clickUrl directly. Nothing happens when no session is held or it
    // has no url.
    if (exit != null) {
      exit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The controller and session are looked up at click time, so views registered before
          // loading work once the ad loads.
          AdController controller = adView.loader.controller;
          PlaybackSession adData = controller.adData.get();
          if (adData != null) {
            String clickUrl = adData.descriptor.clickUrl;
            if (clickUrl != null) {
              controller.openUrl(clickUrl);
            }
          }
        }
      });
    }
    // The list must not be null. Each view makes the same handleClick(false) call used by the
    // inline close action.
    for (View clickView : clickViews) {
      clickView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          adView.loader.controller.handleClick(false);
        }
      });
    }
  }

  /**
   * Set ad load listener
   */
  public void setLoadListener(AdLoadListener listener) {
    adView.setLoadListener(listener);
  }

  /**
   * Set ad view event listener
   */
  public void setViewEventListener(AdViewEventListener listener) {
    adView.setViewEventListener(listener);
  }
}
