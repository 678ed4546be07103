package ad.controller;

/**
 * 하나의 광고 뷰를 여러 컨테이너 사이에서 옮길 때 이전 컨테이너에서 제거한다.
 */
public class AdContainerHolder {
  public final Object lock = new Object();
  public final AdSurface ad;
  public AdContainer currentContainer;

  public AdContainerHolder(AdSurface ad) {
    this.ad = ad;
  }

  /**
   * 이전 광고 컨테이너에서 광고를 제거하고 새 광고 컨테이너에 광고를 추가시킨다.
   */
  public void attach(AdContainer container) {
    // Re-attaching the current container does nothing. The container must be an AdOverlayView or
    // the cast throws. Items are laid out at once only when the video size is known.
    synchronized (lock) {
      if (currentContainer == container) {
        return;
      }
      currentContainer = container;
      AdViewHelper.removeFromParent(ad);
      AdOverlayView overlay = (AdOverlayView) container;
      overlay.addView(ad);
      if (overlay.videoSize != null) {
        overlay.layoutAssets(ad.getCurrentPosition(), overlay.getWidth(), overlay.getHeight());
      }
    }
  }
}
