/*
 * Public wrapper around RewardAdController: state, loading, listeners and show all go through its
 * AdController. The constructor, load and show each report any throwable to CrashReporter and then
 * rethrow it.
 */
package ad.controller;

import android.app.Activity;

import ads.core.FiveAdHolder;

public class RewardAdWrapper implements AdConfig
{
  public final RewardAdController controller;

  /**
   * Gets reward ad status.
   */
  public LoadState getState() {
    return this.controller.adController.getState();
  }

  /**
   * Loads the ad.
   */
  public void load() {
    try {
      this.controller.adController.loadAd(true);
    }
    catch(Throwable e) {
      CrashReporter.reportError(e);
      throw e;
    }
  }

  /**
   * Set ad load listener
   */
  public void setLoadListener(AdLoadListener listener) {
    this.controller.adController.eventDispatcher.loaderRef.set(listener);
  }

  /**
   * Set Ad View event listener
   */
  public void setViewEventListener(AdViewEventListener listener) {
    this.controller.adController.eventDispatcher.listenerRef.set(listener);
  }

  /**
   * Create a reward ad class
   */
  public RewardAdWrapper(Activity context, String slotId) {
    try {
      // The wrapper hands itself to a FiveAdHolder, which the controller receives as its listener.
      this.controller = new RewardAdController(context, slotId, new FiveAdHolder(this));
    }
    catch(Throwable e) {
      CrashReporter.reportError(e);
      throw e;
    }
  }

  /**
   * Plays the loaded ad.
   */
  public boolean show(Activity context) {
    try {
      // Passing null lets the controller find the current activity itself.
      return this.controller.show(context);
    }
    catch(Throwable e) {
      CrashReporter.reportError(e);
      throw e;
    }
  }
}
