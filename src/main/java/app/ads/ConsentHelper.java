/*
 * Resolves ad consent through the Consent SDK and publishes it as a static int that AdManager
 * reads: -1 until decided, 1 for personalized, 0 for non-personalized. initialize records the
 * activity and AdManager, optionally forces the EEA debug geography, sets status 1 at once outside
 * the EEA, then requests a consent update. Inside the EEA or an unknown region a stored choice is
 * used, or a consent form is built, loaded and shown. Each place that sets the status then calls
 * notifyAdManager so ads are requested again.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentHelper {

  private static ConsentHelper instance;
  private static Activity activity;
  private static ConsentForm consentForm;
  /**
   * True only when the update ran inside the EEA or an unknown region; the outside-EEA default
   * leaves it false.
   */
  private static boolean consentResolved = false;
  private static int consentStatus = -1;
  private static AdManager adManager;

  public static boolean isConsentResolved() {
    return consentResolved;
  }

  public static int getConsentStatus() {
    return consentStatus;
  }

  /**
   * Builds a fresh form on the UI thread; it appears only when onConsentFormLoaded calls show.
   */
  public static void showConsentForm() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        consentForm = instance.buildConsentForm(activity);
        consentForm.load();
      }
    });
  }

  private void notifyAdManager() {
    // Null until initialize has run, in which case nothing is requested.
    if (adManager == null) return;
    adManager.requestAllAds();
  }

  public void initialize(Activity a, AdManager adMgr, String publisherId, boolean debugConsent, String consentTestDeviceId) {

    activity = a;
    adManager = adMgr;
    instance = this;

    // Debug mode: register the test device and force the EEA geography.
    if (debugConsent) {
      ConsentInformation.getInstance(a).addTestDevice(consentTestDeviceId);
      ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
    // Outside the EEA the status becomes personalized immediately, before the update request below
    // returns.
    if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
      consentResolved = false;
      consentStatus = 1;
      notifyAdManager();
    }
    String[] publisherIds = {publisherId};
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

      @Override
      public void onConsentInfoUpdated(ConsentStatus cs) {
        // Location is re-checked after the update; an unknown consent status in the EEA or an
        // unknown region leads to the form.
        if (ConsentInformation.getInstance(activity.getApplicationContext()).isRequestLocationInEeaOrUnknown()) {
          consentResolved = true;
          switch (cs) {
            case PERSONALIZED:
              consentStatus = 1;
              notifyAdManager();
              break;
            case NON_PERSONALIZED:
              consentStatus = 0;
              notifyAdManager();
              break;
            default:
              // consentForm is assigned before load so that onConsentFormLoaded can find it
              // through the static field.
              consentForm = buildConsentForm(activity);
              consentForm.load();
          }
        } else {
          // Outside the EEA the status is set only if still -1, so a status already set by the
          // check above is not set or notified again.
          if (consentStatus == -1) {
            consentResolved = false;
            consentStatus = 1;
            notifyAdManager();
          }
        }
      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        // A failed update falls back to personalized and requests ads.
        consentStatus = 1;
        notifyAdManager();
      }
    });
  }

  public ConsentForm buildConsentForm(Context cx) {
    URL privacyUrl;
    try {
      privacyUrl = new URL("https://app-policy.example/privacy/");
    } catch (MalformedURLException e) {
      e.printStackTrace();
      privacyUrl = null;
    }
    return new ConsentForm.Builder(cx, privacyUrl).withListener(new ConsentFormListener() {
      @Override
      public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
        // Any closed status other than personalized is treated as non-personalized (0).
        switch (status) {
          case PERSONALIZED:
            consentStatus = 1;
            break;
          case NON_PERSONALIZED:
            consentStatus = 0;
            break;
          default:
            consentStatus = 0;
        }
        notifyAdManager();
        consentForm = null;
      }

      @Override
      public void onConsentFormError(String errorDescription) {
        // A form error falls back to non-personalized so ads can still load.
        consentStatus = 0;
        notifyAdManager();
      }

      @Override
      public void onConsentFormLoaded() {
        consentForm.show();
      }

      @Override
      public void onConsentFormOpened() {
      }
    }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
  }
}
