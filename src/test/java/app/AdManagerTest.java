/*
 * Drives MainActivity through AppFixture.start, then checks AdManager's and ConsentHelper's static
 * flags, the banner in the content frame, the dialogs the ads open, and log lines. Each test
 * begins from the state AppFixture resets, so the flags reflect only that test's calls. Ad loads
 * finish on the main looper, so checks on a loaded ad come after idle. In the German locale the
 * consent form holds back every request until a choice is made; the default locale skips it.
 */
package app;

import static app.AppFixture.idle;
import static app.AppFixture.press;
import static app.AppFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.ads.AdManager;
import app.ads.ConsentHelper;
import com.google.android.gms.ads.AdView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The ads and consent that MainActivity starts through AdManager. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Takes the content frame's second child as the banner; with one child or none it returns
     * null, which tests use to show no banner was added.
     */
    private static AdView banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 1 ? (AdView) content.getChildAt(1) : null;
    }

    /**
     * The banner's first child holds the test ad's text, naming the consent kind and unit; a
     * missing banner makes this throw a NullPointerException.
     */
    private static String bannerText(Activity activity) {
        return ((TextView) banner(activity).getChildAt(0)).getText().toString();
    }

    /**
     * Message bodies under the tag, in logging order, so whole sequences can be compared.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void startInitialisesAndRequestsAllThreeAds() throws Exception {
        MainActivity activity = start().get();
        // Start logs one message under this tag, and since start idles the looper, the banner is
        // loaded and both full-screen ads are ready when it returns.
        assertEquals(1, logs("MyApp").size());
        assertEquals("Test ad (personalized)\nbanner-unit", bannerText(activity));
        assertTrue(AdManager.isInterstitialReady());
        assertTrue(AdManager.isRewardReady());
    }

    @Test
    public void offlineStartWaitsForTheNetwork() throws Exception {
        // The online network info is kept before it is cleared, so it can be restored to simulate
        // the network coming back.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowCm.setActiveNetworkInfo(null);
        MainActivity activity = start().get();
        // With no active network nothing is requested: no banner view is added and the
        // interstitial is neither ready nor loading.
        assertNull(banner(activity));
        assertFalse(AdManager.isInterstitialReady() || AdManager.isInterstitialLoading());

        shadowCm.setActiveNetworkInfo(online);
        ConnectivityManager.NetworkCallback callback = shadowCm.getNetworkCallbacks().iterator().next();
        callback.onAvailable(cm.getActiveNetwork());
        // Firing the callback starts both full-screen loads at once and unregisters it; the loads
        // complete only once the looper idles.
        assertTrue(AdManager.isInterstitialLoading() && AdManager.isRewardLoading());
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
        idle();
        assertTrue(AdManager.isInterstitialReady() && AdManager.isRewardReady());
        assertEquals("Test ad (personalized)\nbanner-unit", bannerText(activity));
    }

    @Test
    public void bannerSitsAtTheTopAndFollowsVisibilityAndLifecycle() throws Exception {
        ActivityController<MainActivity> controller = start();
        AdView banner = banner(controller.get());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // The banner sits top-centre with no top margin and starts GONE.
        assertEquals(Gravity.TOP | Gravity.CENTER, lp.gravity);
        assertEquals(0, lp.topMargin);
        assertEquals(View.GONE, banner.getVisibility());
        AdManager.setBannerVisibilityOnUiThread(View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // INVISIBLE is applied as GONE, so the hidden banner takes no layout space.
        AdManager.setBannerVisibilityOnUiThread(View.INVISIBLE);
        assertEquals(View.GONE, banner.getVisibility());

        // The AdView logs each forwarded step; stop logs nothing, and destroy also empties the
        // banner.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of("loadAd banner-unit, personalized", "pause banner-unit", "resume banner-unit",
                "pause banner-unit", "destroy banner-unit"), logs("AdView"));
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void interstitialShowsOnceAndReportsItsDismissal() throws Exception {
        start();
        assertTrue(AdManager.isInterstitialReady());
        assertFalse(AdManager.isInterstitialLoading());
        // Showing consumes the loaded ad, and dismissed stays false while its dialog is open; a
        // second show during that time changes neither flag.
        AdManager.showInterstitial();
        idle();
        assertFalse(AdManager.isInterstitialReady());
        assertFalse(AdManager.isInterstitialDismissed());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        AdManager.showInterstitial();
        assertFalse(AdManager.isInterstitialDismissed());
        press(ad, "Close");
        assertTrue(AdManager.isInterstitialDismissed());
        assertFalse(ad.isShowing());
    }

    @Test
    public void rewardedAdGrantsTheRewardWhenWatchedAndCanLoadAgain() throws Exception {
        start();
        // This flag starts true from the fixture's reset.
        assertTrue(AdManager.isRewardDismissed());
        AdManager.showRewardVideo();
        idle();
        // While the reward dialog is up, dismissed, earned and ready are all false.
        assertFalse(AdManager.isRewardDismissed() || AdManager.isRewardEarned() || AdManager.isRewardReady());
        // Closing through the Close button counts as watched: earned and dismissed are both set.
        press(ShadowDialog.getLatestDialog(), "Close");
        assertTrue(AdManager.isRewardEarned() && AdManager.isRewardDismissed());

        AdManager.requestRewardOnUiThread();
        idle();
        assertTrue(AdManager.isRewardReady());
        AdManager.showRewardVideo();
        idle();
        // Cancelling instead dismisses the ad without a reward, and the earned flag from the first
        // ad no longer holds.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(AdManager.isRewardDismissed());
        assertFalse(AdManager.isRewardEarned());
    }

    @Test
    public void aRewardedAdThatFailsToShowMakesRoomForTheNext() throws Exception {
        MainActivity activity = start().get();
        // A finishing activity makes the show fail; the failure is reported as a dismissal with no
        // reward and no ready ad, and a new request still loads.
        activity.finish();
        AdManager.showRewardVideo();
        idle();
        assertTrue(AdManager.isRewardDismissed());
        assertFalse(AdManager.isRewardEarned() || AdManager.isRewardReady());
        AdManager.requestRewardOnUiThread();
        idle();
        assertTrue(AdManager.isRewardReady());
    }

    @Test
    public void outsideTheEeaConsentIsAssumedPersonalized() throws Exception {
        start();
        // Status 1 is the personalized choice, assumed without resolving consent, and none of the
        // three load tags logs anything.
        assertEquals(1, ConsentHelper.getConsentStatus());
        assertFalse(ConsentHelper.isConsentResolved());
        assertTrue(logs("loadBanner").isEmpty() && logs("loadInterstitial").isEmpty() && logs("loadRewardVideo").isEmpty());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaTheFormDecidesAndRequestsFollowIt() throws Exception {
        MainActivity activity = start().get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Until the form is answered, status stays -1, there is no banner and neither full-screen
        // ad is ready.
        assertEquals(-1, ConsentHelper.getConsentStatus());
        assertNull(banner(activity));
        assertFalse(AdManager.isInterstitialReady() || AdManager.isRewardReady());

        // The choice sets status 0, resolves consent and sends each request once, each logged as
        // npa.
        press(form, "Non-personalized ads");
        assertEquals(0, ConsentHelper.getConsentStatus());
        assertTrue(ConsentHelper.isConsentResolved());
        assertEquals(List.of("npa"), logs("loadBanner"));
        assertEquals(List.of("npa"), logs("loadInterstitial"));
        assertEquals(List.of("npa"), logs("loadRewardVideo"));
        assertEquals("Test ad (non-personalized)\nbanner-unit", bannerText(activity));

        // Reopening the form and choosing personalized sets status 1 and reloads the banner with
        // the new kind.
        ConsentHelper.showConsentForm();
        idle();
        press(ShadowAlertDialog.getLatestAlertDialog(), "Personalized ads");
        assertEquals(1, ConsentHelper.getConsentStatus());
        assertEquals("Test ad (personalized)\nbanner-unit", bannerText(activity));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaAStoredChoiceIsUsedWithoutTheForm() throws Exception {
        start();
        press(ShadowAlertDialog.getLatestAlertDialog(), "Non-personalized ads");
        // Clearing the shadow's dialog record lets the null check prove the second start shows no
        // form; its status and readiness come from the stored choice.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ConsentHelper.getConsentStatus());
        assertTrue(ConsentHelper.isConsentResolved());
        assertTrue(AdManager.isInterstitialReady());
    }
}
