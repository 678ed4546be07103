/*
 * Drives the reward, banner and native formats through an AdFixture built over a temporary folder
 * with one cached ad "a" for SLOT. It checks what each format lays out, the listener calls its
 * recorders collect, and the stats events the fixture's HTTP client captured. Each test builds a
 * wrapper, loads, runs the main looper with AdFixture.idle so that posted callbacks arrive, and
 * only then asserts. Building an AdFixture installs its environment as the shared
 * AdEnvironmentFactory instance, so a test that builds a second fixture replaces the one from
 * setUp.
 */
package ad.controller;

import static ad.controller.AdFixture.SLOT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ads.core.FiveAdHolder;

/** The public ad formats: reward (two wrappers), banner and native, on the cached test movie. */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the recorder proxies: each entry is a listener method name without "onFiveAd",
     * followed by the error type when the call had a second argument.
     */
    final List<String> calls = new ArrayList<>();
    Activity activity;
    AdFixture sdk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity must exist first because the fixture needs a Context for DeviceInfo; ad "a"
        // is the only ad cached, so every wrapper for SLOT gets it.
        sdk = new AdFixture(activity, folder.newFolder(), AdFixture.ad("a", 1).build());
    }

    @Test
    public void rewardAdPlaysFullScreenInTheDialogAndClosesOnceWatched() {
        RewardAdWrapper reward = new RewardAdWrapper(activity, SLOT);
        reward.setLoadListener(AdFixture.recorder(AdLoadListener.class, calls));
        reward.setViewEventListener(AdFixture.recorder(AdViewEventListener.class, calls));
        // Nothing is loaded yet, so show is refused, and the recorders log nothing for it.
        assertFalse(reward.show(activity));
        reward.load();
        // idle(0) still runs one 100 ms step, because the loop runs once with t = 0; that step
        // delivers the load result posted to the main looper.
        AdFixture.idle(0);
        assertEquals(LoadState.LOADED, reward.getState());
        assertTrue(reward.show(activity));
        AdFixture.idle(0);

        AdController controller = reward.controller.adController;
        AdViewController host = controller.fullscreenHost;
        Dialog dialog = host.adDialog.dialog;
        assertTrue(dialog.isShowing());
        // The dialog's container holds the inline view, and the inline view's overlay is the movie
        // view's parent.
        assertSame(host.inlineView, host.container.getChildAt(0));
        assertSame(host.inlineView.overlayView, controller.adView.get().getParent());
        AdFixture.play(dialog.getWindow(), controller);
        // The movie is still playing here, so the back press leaves the dialog open.
        dialog.onBackPressed();
        assertTrue("a reward can't be closed before it is watched", dialog.isShowing());
        // idle(2500) runs 26 steps of 100 ms, 2600 ms in all, which is past the 2000 ms the
        // fixture registered for the cached movie, so playback completes.
        AdFixture.idle(2500);
        assertTrue(controller.adView.get().isPlaybackCompleted());
        dialog.onBackPressed();
        AdFixture.idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(LoadState.CLOSED, reward.getState());
        assertEquals(Arrays.asList("Load", "Start", "ViewThrough", "Close"), calls);
        // The stats endpoint gets no event for Start, only LOAD, VIEW_THROUGH and CLOSE.
        assertEquals(Arrays.asList("LOAD", "VIEW_THROUGH", "CLOSE"), sdk.events());

        // the second wrapper of the same controller
        calls.clear();
        RewardVideoAd second = new RewardVideoAd(activity, SLOT);
        second.setLoadListener(AdFixture.recorder(AdLoadListener.class, calls));
        second.setViewEventListener(AdFixture.recorder(AdViewEventListener.class, calls));
        assertFalse(second.onShow(activity));
        second.loadAd();
        AdFixture.idle(0);
        assertTrue(second.onShow(activity));
        AdFixture.idle(0);
        // Closing through the host without playing gives only Load and Close, with no Start or
        // ViewThrough.
        second.controller.adController.fullscreenHost.closeFullScreen();
        AdFixture.idle(0);
        assertEquals(LoadState.CLOSED, second.controller.adController.getState());
        assertEquals(Arrays.asList("Load", "Close"), calls);
    }

    @Test
    public void aRewardWhoseInlineHtmlIsMissingBuildsNoLayout() throws Exception {
        ads.model.AdResponseBuilder ad = AdFixture.ad("a", 1);
        ad.creatives.get(0).video.inline.type = ads.layout.AdMedia.DisplayType.HTML;
        // The inline part now asks for HTML, while AdFixture.ad only fills its banner config; the
        // new fixture on a fresh folder replaces the environment from setUp.
        sdk = new AdFixture(activity, folder.newFolder(), ad.build());
        RewardAdWrapper reward = new RewardAdWrapper(activity, SLOT);
        reward.load();
        AdFixture.idle(0);
        assertTrue(reward.show(activity));
        AdFixture.idle(0);
        AdViewController host = reward.controller.adController.fullscreenHost;
        assertNull(host.inlineView);
        assertEquals(0, host.container.getChildCount());
    }

    @Test
    public void bannerSitsInItsFrameSizedByTheMovieRatio() {
        FrameLayout frame = new FrameLayout(activity);
        BannerAdLoader banner = new BannerAdLoader(activity, SLOT, new FiveAdHolder(null), frame, false, true);
        assertSame(banner.adView, frame.getChildAt(0));
        // Before a load there is no movie size, so any width scales to 0.
        assertEquals(0, banner.scaleByRatio(320));
        banner.controller.loadAd(true);
        AdFixture.idle(0);
        // the 160x120 movie: 320 wide is 240 high; in 400x400 it is width-bound, in 400x150 height-bound
        assertEquals(240, banner.scaleByRatio(320));
        // At 400 wide the movie is 400 * 120 / 160 = 300 high, which fits in 400.
        banner.fitToBounds(400, 400);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.adView.getLayoutParams();
        assertEquals(Arrays.asList(400, 300, Gravity.CENTER), Arrays.asList(params.width, params.height, params.gravity));
        // At 150 high the movie is 150 * 160 / 120 = 200 wide.
        banner.fitToBounds(400, 150);
        params = (FrameLayout.LayoutParams) banner.adView.getLayoutParams();
        assertEquals(Arrays.asList(200, 150), Arrays.asList(params.width, params.height));
    }

    @Test
    public void nativeAdTextsAndClickViews() throws Exception {
        NativeAdWrapper ad = new NativeAdWrapper(activity, SLOT, 0);
        ad.setLoadListener(AdFixture.recorder(AdLoadListener.class, calls));
        ad.setViewEventListener(AdFixture.recorder(AdViewEventListener.class, calls));
        assertNull(ad.getTitle());
        // The texts come from the headline, brandName, callToAction and body that AdFixture.ad
        // sets.
        AdFixture.idle(0);
        assertEquals(Arrays.asList("Title a", "Brand", "Install", "Body"),
                Arrays.asList(ad.getTitle(), ad.getAdvertiser(), ad.getButtonText(), ad.getDescription()));
        assertTrue(((FrameLayout) ad.getAdView()).getChildAt(0) instanceof AdOverlayView);

        View exit = new View(activity);
        View click = new View(activity);
        ad.registerClickViews(null, exit, Arrays.asList(click));
        // The exit view opens the click URL at once, but the click view does its work on another
        // thread. AdFixture.await polls for at most 500 rounds of 10 ms before the started
        // activity is read.
        exit.performClick();
        assertEquals("https://127.0.0.1/click/a", shadowOf(activity).getNextStartedActivity().getDataString());
        click.performClick();
        AdFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        AdFixture.idle(0);
        assertEquals("https://127.0.0.1/click/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("LOAD", "OPEN_URL", "REDIRECT"), sdk.events());
        assertEquals(Arrays.asList("Load", "Click"), calls);
    }
}
