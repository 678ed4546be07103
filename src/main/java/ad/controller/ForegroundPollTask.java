package ad.controller;

/**
 * Polls until the app leaves the foreground, then closes the full-screen ad.
 */
public class ForegroundPollTask extends AdCallback {
  public final AdViewController host;
  public int attempts = 0;

  public ForegroundPollTask(AdViewController controller) {
    this.host = controller;
  }

  @Override
  public void runTask() {
    // Checks at most 26 times, 200 ms apart, about 5 s in all. It then stops without closing.
    if (attempts++ > 25) {
      return;
    }
    if (!AdViewController.isAppForeground(host.activity)) {
      host.closeFullScreen();
    } else {
      host.mainHandler.postDelayed(this, 200);
    }
  }
}
