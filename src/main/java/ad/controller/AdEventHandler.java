package ad.controller;

import creative.HitArea;

/**
 * Bridge between {@link AdOverlayView} clicks and {@link AdController}.
 */
public class AdEventHandler implements AdOverlayView.OnItemClickListener {

  public final AdController controller;

  public AdEventHandler(AdController controller) {
    this.controller = controller;
  }

  @Override
  public void onItemClick(HitArea hitArea, int position) {
    // Same ordinals as AdViewController.onItemClick, without full-screen layouts. 2 and 3 go
    // straight to handleClick, 5 recovers, and 6 finishes playback at position.
    switch (hitArea.type.ordinal()) {
      case 1:
        controller.handleClick(false);
        break;
      case 2:
        controller.handleClick(false);
        break;
      case 3:
        controller.environment.logger.logMessage("PLAY_IN_FULLSCREEN feature is currently not supported (AdController).");
        controller.handleClick(false);
        break;
      case 4:
        controller.setPaused(!controller.isPaused());
        break;
      case 5:
        controller.recover();
        break;
      case 6:
        controller.close(position);
        break;
      case 7:
        final String landingPageUrl = hitArea.url;
        // A url action without a url is ignored.
        if (landingPageUrl == null) {
          return;
        }
        controller.openUrl(landingPageUrl);
        break;
      default:
        break;
    }
  }
}
