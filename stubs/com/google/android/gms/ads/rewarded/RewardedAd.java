// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): a rewarded ad that shows
// a full-screen placeholder; closing it with its Close button grants the reward, backing out of
// it does not.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Hands the loaded ad to the callback on a later pass of the main thread. */
    public static void load(Context context, final String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        Log.i("RewardedAd", "load " + adUnitId);
        // Always loads; the real SDK may call onAdFailedToLoad instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        FullScreenPlaceholder.show(activity, "Test rewarded ad\n" + adUnitId, callback, new Runnable() {
            @Override
            public void run() {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
        });
    }
}
