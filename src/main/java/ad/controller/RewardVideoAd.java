/*
 * Public reward-video entry point wrapping a RewardAdController. Loading, showing and listener
 * registration are forwarded to it or to its inner ad controller.
 */
package ad.controller;

import android.app.Activity;

import ads.core.FiveAdHolder;

public class RewardVideoAd implements AdConfig {
    public final RewardAdController controller;
    public String rewardContext = null;

    public void loadAd() {
        controller.adController.loadAd(true);
    }

    /** 展示广告 */
    public boolean onShow(Activity activity) {
        try {
            // Errors from show are reported first and then rethrown to the caller.
            return controller.show(activity);
        } catch (Throwable ex) {
            CrashReporter.reportError(ex);
            throw ex;
        }
    }

    /** 设置广告加载回调 */
    public void setLoadListener(AdLoadListener listener) {
        controller.adController.eventDispatcher.loaderRef.set(listener);
    }

    public void setViewEventListener(AdViewEventListener listener) {
        controller.adController.eventDispatcher.listenerRef.set(listener);
    }

    public RewardVideoAd(Activity activity, String slotId) {
        // The holder receives this ad object before the controller exists.
        controller = new RewardAdController(activity, slotId, new FiveAdHolder(this));
    }
}
