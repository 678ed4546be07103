/*
 * Wraps the Mobile Ads SDK for one activity, managing a top-anchored adaptive banner, an
 * interstitial and a rewarded ad through static state that callers poll. initialize must run
 * first: it stores the activity and instance that the static entry points use, starts SDK
 * initialization and hands off to ConsentHelper, and the SDK init callback and consent callbacks
 * both call requestAllAds. Each load returns early until consent status is not -1, SDK init has
 * finished and the network is up, then builds a personalized or non-personalized request from the
 * consent status. Show methods clear a dismissed flag that the SDK's fullscreen callbacks set
 * again, so callers poll it to learn when the ad has ended.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import ad.controller.AdRequestOptions;
import ad.controller.AdsConfigurator;
import app.ui.AppUtils;

import java.util.Map;

public class AdManager {
  /**
   * When true and AppUtils reports the activity needs inset adjustment, the banner is not created
   * until insets are ready, and is then pushed down by the fourth inset value.
   */
  static boolean adjustForInsets = false;
  private static Activity activity = null;
  private static AdManager instance;
  /**
   * -1 until MobileAds initialization completes, then 1; every load and setBannerVisibility return
   * early while it is -1.
   */
  private static int initState = - 1;
  private static String publisherId;
  private static String bannerUnitId;
  private static int topOffset = 0;
  /**
   * Requested visibility, kept even when no view exists yet so that addBannerView applies it to a
   * banner created later.
   */
  private static boolean bannerVisible;
  private static String interstitialUnitId;
  private static InterstitialAd interstitialAd;
  private static boolean interstitialLoading;
  private static boolean interstitialReady;
  /**
   * False from a showInterstitial call until the SDK reports the ad dismissed or failed to show.
   */
  private static boolean interstitialDismissed;
  private static String rewardUnitId;
  private static RewardedAd rewardedAd;
  private static boolean rewardLoading;
  private static boolean rewardReady;
  /**
   * Starts true so a poll before any show reads as dismissed; showRewardVideo clears it.
   */
  private static boolean rewardDismissed = true;
  /**
   * Reset on each showRewardVideo and set only when the SDK reports the reward as earned.
   */
  private static boolean rewardEarned;
  private FirebaseAnalytics analytics;
  private ConsentHelper consentHelper = new ConsentHelper();
  private AdView bannerView = null;
  /**
   * Set once a banner load is issued; loadInterstitial uses it to try the banner first, and the
   * network callback uses it to avoid a second requestAllAds.
   */
  private boolean bannerRequested = false;
  /**
   * Creates the banner at most once and adds it over the content at top center; returns with
   * bannerView still null when the unit id is empty or insets are not ready, which loadBanner
   * treats as a reason to stop and retry on a later request.
   */
  private void addBannerView(){

    if(bannerUnitId.isEmpty()) return;
    if(bannerView!=null) return;

    if(adjustForInsets && AppUtils.needsInsetAdjustment(activity)) {
      if(!AppUtils.areInsetsReady(activity)) return;
      topOffset = AppUtils.getInsets(activity)[3];
    }

    bannerView = new AdView(activity);
    bannerView.setAdUnitId(bannerUnitId);
    bannerView.setAdSize(getAdaptiveBannerSize());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.TOP | Gravity.CENTER;
    lp.topMargin = topOffset;

    activity.addContentView(bannerView, lp);
    if (bannerVisible) {
      bannerView.setVisibility(View.VISIBLE);
    } else {
      bannerView.setVisibility(View.GONE);
    }
  }
  /**
   * Converts the screen width from pixels to dp for the adaptive size, truncating: 1080 px at
   * density 2.625 gives 411 dp.
   */
  private AdSize getAdaptiveBannerSize() {
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
    return AdSize
      .getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
  }
  private void loadBanner(){

    // Guards run in this order, so nothing, not even the view, is created before consent is known
    // and SDK init has finished.
    if(ConsentHelper.getConsentStatus()==-1)return;
    if(initState == -1) return;
    if(!AppUtils.isNetworkConnected(activity))return;
    if(bannerView==null){
      addBannerView();
      // addBannerView can still leave the view null (empty unit id or insets not ready), so no
      // request is made.
      if(bannerView==null) return;
    }

    // Set before loading so that loadInterstitial does not trigger another banner load.
    bannerRequested = true;
    AdRequest adRequest;
    // Status 1 sends a normal request; status 0 adds the AdMob npa extra, asking for
    // non-personalized ads.
    if(ConsentHelper.getConsentStatus()==1) {
      adRequest = new AdRequest.Builder().build();
    }
    else{
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      Log.i("loadBanner","npa");
      adRequest = new AdRequest.Builder()
        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
        .build();
    }
    bannerView.loadAd(adRequest);
  }
  private void loadInterstitial() {
    // A banner load is attempted first if none was issued, before this method's own guards.
    if(!bannerRequested){
      loadBanner();
    }
    if(ConsentHelper.getConsentStatus()==-1)return;
    if(initState ==-1)return;
    if(!AppUtils.isNetworkConnected(activity))return;
    if(interstitialUnitId.isEmpty()) return;
    // Only one interstitial load at a time, and none while a loaded ad awaits showing;
    // interstitialReady is cleared only by showInterstitial, so the next load must be requested
    // after a show.
    if(interstitialLoading) return;
    if(interstitialReady) return;
    interstitialLoading = true;
    AdRequest adRequest;
    if(ConsentHelper.getConsentStatus()==1) {
      adRequest = new AdRequest.Builder().build();
    }
    else{
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      Log.i("loadInterstitial","npa");
      adRequest = new AdRequest.Builder()
        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
        .build();
    }
    InterstitialAd.load(activity, interstitialUnitId, adRequest,
      new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
          // Ready is set before the callback is attached; showInterstitial checks both this flag
          // and interstitialAd.
          interstitialReady = true;
          interstitialLoading = false;
          interstitialAd = ad;
          Log.i("admob_interstitial", "onAdLoaded");
          interstitialAd.setFullScreenContentCallback(
              new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                  // Called when fullscreen content is dismissed.
                  Log.d("admob_interstitial", "The ad was dismissed.");
                  interstitialDismissed=true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                  // Called when fullscreen content failed to show.
                  Log.d("admob_interstitial", "The ad failed to show.");
                  interstitialDismissed=true;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                  // Called when fullscreen content is shown.
                  interstitialAd = null;
                  Log.d("admob_interstitial", "The ad was shown.");
                }
              });
        }
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          // Clears only the loading flag, leaving ready false, so a later request retries the
          // load.
          interstitialLoading = false;
          Log.i("admob_interstitial", loadAdError.getMessage());
          interstitialAd = null;
        }
      });
  }
  private void loadRewardVideo() {

    if(ConsentHelper.getConsentStatus()==-1)return;
    if(initState ==-1)return;
    if(!AppUtils.isNetworkConnected(activity))return;
    // rewardedAd is cleared on dismiss and on a failed show; until then it blocks new loads
    // through this check.
    if(rewardedAd!=null) return;
    if(rewardLoading) return;
    if(rewardReady)return;
    if(rewardUnitId.isEmpty()) return;
    // Set before the async load so repeated requests during loading return at the rewardLoading
    // check.
    rewardLoading = true;
    AdRequest adRequest;
    if(ConsentHelper.getConsentStatus()==1) {
      adRequest = new AdRequest.Builder().build();
    }
    else{
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      Log.i("loadRewardVideo","npa");
      adRequest = new AdRequest.Builder()
        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
        .build();
    }
    RewardedAd.load(activity, rewardUnitId, adRequest, new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        rewardLoading = false;
        // rewardReady stays true until showRewardVideo runs, which blocks further loads through
        // the rewardReady check.
        rewardReady=true;
        rewardedAd = ad;
        Log.d("admob_reward_video", "Ad was loaded.");
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            rewardDismissed = true;
            Log.d("admob_reward_video", "Ad was dismissed.");
            rewardedAd = null;
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            rewardDismissed = true;
            Log.d("admob_reward_video", "Ad failed to show.");
            rewardedAd = null;
          }

          @Override
          public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            Log.d("admob_reward_video", "Ad was shown.");
          }
        });
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        rewardLoading = false;
        Log.d("admob_reward_video", loadAdError.getMessage());
        rewardedAd = null;
      }
    });
  }
  /**
   * Stores the flag before any guard so that a banner created later still gets the requested
   * visibility.
   */
  private void setBannerVisibility(int visibility){
    if(visibility==View.VISIBLE)bannerVisible = true;
    else bannerVisible = false;
    if(ConsentHelper.getConsentStatus()==-1)return;
    if(initState ==-1)return;
    if(!AppUtils.isNetworkConnected(activity))return;
    if(bannerView==null)return;
    if (bannerVisible) {
      bannerView.setVisibility(View.VISIBLE);
    } else {
      bannerView.setVisibility(View.GONE);
    }
  }
  /**
   * Each request method posts again to the UI thread, so the three loads run on later UI passes in
   * banner, interstitial, reward order; activity and instance must already be set by initialize.
   */
  public static void requestAllAds(){
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        requestBannerOnUiThread();
        requestInterstitialOnUiThread();
        requestRewardOnUiThread();
      }
    });
  }
  public static void requestBannerOnUiThread(){
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        instance.loadBanner();
      }
    });
  }
  public static void setBannerVisibilityOnUiThread(int visibility){
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        instance.setBannerVisibility(visibility);
      }
    });
  }
  /**
   * Checks the ad and ready flag on the calling thread, then re-checks the ad inside the posted
   * runnable, since onAdShowedFullScreenContent can null it in between.
   */
  public static void showInterstitial() {
    if(interstitialAd ==null) return;
    if(!isInterstitialReady()) return;
    // Cleared before posting so a caller polling isInterstitialDismissed sees false until the SDK
    // callback or the null branch sets it back to true.
    interstitialDismissed = false;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (interstitialAd != null)  interstitialAd.show(activity);
        else interstitialDismissed = true;
        // Ready is cleared whether or not the ad was shown, so the next
        // requestInterstitialOnUiThread loads a new ad.
        interstitialReady=false;
      }
    });
  }
  public static boolean isInterstitialDismissed(){
    return interstitialDismissed;
  }
  public static boolean isInterstitialReady(){
    return interstitialReady;
  }
  public static boolean isInterstitialLoading(){
    return interstitialLoading;
  }
  public static void requestInterstitialOnUiThread() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        instance.loadInterstitial();
      }
    });
  }
  /**
   * Follows showInterstitial, also resetting rewardEarned so a caller reads the result of this
   * show only, after rewardDismissed becomes true.
   */
  public static void showRewardVideo() {
    if(rewardedAd ==null) return;
    if(!isRewardReady())return;
    rewardDismissed = false;
    rewardEarned = false;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (rewardedAd != null) {
          rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
              Log.d("admob_reward_video", "The user earned the reward.");
              rewardEarned = true;
            }
          });
        }
        else rewardDismissed = true;
        // Cleared on every run, so the next requestRewardOnUiThread can load again once the
        // dismiss or failed-show callback has nulled rewardedAd.
        rewardReady = false;
      }
    });
  }
  public static boolean isRewardDismissed(){
    return rewardDismissed;
  }
  public static boolean isRewardReady(){
    return rewardReady;
  }
  public static boolean isRewardLoading(){
    return rewardLoading;
  }
  public static boolean isRewardEarned(){
    return rewardEarned;
  }
  public static void requestRewardOnUiThread() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(rewardReady || rewardLoading) return;
        instance.loadRewardVideo();
      }
    });
  }
  /**
   * The view reference is dropped after destroy, so a later request creates a new view.
   */
  public void destroyBanner() {
    if(bannerView!=null) bannerView.destroy();
    bannerView = null;
  }
  /**
   * pauseBanner and resumeBanner forward to the banner's lifecycle and do nothing when no banner
   * has been created.
   */
  public void pauseBanner() {
    if(bannerView!=null) bannerView.pause();
  }
  public void resumeBanner() {
    if(bannerView!=null) bannerView.resume();
  }
  /**
   * Stores the activity and instance first because every static entry point and SDK callback below
   * reads them.
   */
  public void initialize(Activity a, String publisherId, String sdkAppId, boolean debugConsent, String consentTestDeviceId) {

    activity = a;
    instance = this;

    this.publisherId = publisherId;

    // An empty SDK app id skips AdsConfigurator; a null one throws.
    if(!sdkAppId.isEmpty()) {
      AdRequestOptions req = new AdRequestOptions(sdkAppId);
      AdsConfigurator.configure(activity,req);
    }

    MobileAds.initialize(activity,new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus status) {
        Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
          AdapterStatus adapterStatus = statusMap.get(adapterClass);
          Log.d("MyApp", String.format(
            "Adapter name: %s, Description: %s, Latency: %d",
            adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency()));
        }
        // initState is set before requestAllAds so the loads pass the init guard; if consent is
        // still -1 they return and wait for ConsentHelper to request again.
        initState = 1;
        // Logs each adapter's status from the SDK's map before marking init complete.
        AdManager.requestAllAds();
      }
    });

    analytics = FirebaseAnalytics.getInstance(a);
    // Without a network yet, wait for one before requesting ads
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.isNetworkConnected(activity)) {
      ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
          Log.e("Notify Connection", "The default network is now: " + network);
          // Sets bannerRequested itself so a second network event, or a later loadInterstitial,
          // does not repeat the full request.
          if(!bannerRequested) {
            bannerRequested = true;
            AdManager.requestAllAds();
          }
          // We don't need to monitor connectivity anymore.
          ConnectivityManager connectivityManager;
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager = activity.getSystemService(ConnectivityManager.class);
          }
          else {
            connectivityManager = (ConnectivityManager) activity.getSystemService(
              Context.CONNECTIVITY_SERVICE);
          }
          // Unregisters after the first available network, so only the first connection after
          // startup triggers requests.
          connectivityManager.unregisterNetworkCallback(this);
        }

        @Override
        public void onLost(Network network) {
          Log.e("Notify APConnection", "The application no longer has a default network. The last default network was " + network);
        }
      };
      // Start monitoring (will pick up change from disabled to enabled.)
      ConnectivityManager cm;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        cm = activity.getSystemService(ConnectivityManager.class);
      }
      else {
        cm = (ConnectivityManager) activity.
          getSystemService(Context.CONNECTIVITY_SERVICE);
      }
      // Above API 23 the default-network callback is used; on 21 to 23 a callback for an empty
      // NetworkRequest is registered instead.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
        cm.registerDefaultNetworkCallback(networkCallback);
      }
      else{
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request = builder.build();
        cm.registerNetworkCallback(request, networkCallback);
      }
    }

    // Consent setup runs last; its callbacks set the consent status that all loads wait on and
    // then call requestAllAds.
    consentHelper.initialize(a, this, publisherId, debugConsent, consentTestDeviceId);
  }
  /**
   * Must run before any banner load, since addBannerView calls isEmpty on the id; an empty id
   * disables the banner.
   */
  public void setBannerUnitId(String unitId, boolean adjustForInsets){
    bannerUnitId = unitId;
    this.adjustForInsets = adjustForInsets;
  }
  /**
   * Must run before loadInterstitial, which calls isEmpty on the id; an empty id disables
   * interstitials.
   */
  public void setInterstitialUnitId(String unitId){
    this.interstitialUnitId = unitId;
  }
  /**
   * Must run before loadRewardVideo, which calls isEmpty on the id; an empty id disables rewarded
   * ads.
   */
  public void setRewardUnitId(String unitId){
    this.rewardUnitId = unitId;
  }
}
