package ad.controller;

import android.app.Activity;

import ads.core.FiveAdHolder;

public class AdController2 implements AdConfig {
    public final RewardAdController adHolder;
    public String rewardContext = null;

    public void loadAd() {
        adHolder.adController.loadAd(true);
    }

    /** 展示广告 */
    public boolean onShow(Activity activity) {
        // Any failure is reported and then rethrown to the caller.
        try {
            return adHolder.show(activity);
        } catch (Throwable ex) {
            CrashReporter.reportError(ex);
            throw ex;
        }
    }

    /** 设置广告加载回调 */
    public void setLoadListener(AdLoadListener listener) {
        adHolder.adController.eventDispatcher.loaderRef.set(listener);
    }

    public void setErrorListener(AdViewEventListener listener) {
        adHolder.adController.eventDispatcher.listenerRef.set(listener);
    }

    /**
     * The reward controller gets a link back to this wrapper.
     */
    public AdController2(Activity activity, String hostName) {
        adHolder = new RewardAdController(activity, hostName, new FiveAdHolder(this));
    }
}
