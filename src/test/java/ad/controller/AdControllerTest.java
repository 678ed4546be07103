package ad.controller;

import static ad.controller.AdFixture.SLOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.core.FiveAdHolder;
import ads.model.AdResponse;
import creative.HitArea;

/** One slot's lifecycle in AdController: load, click, replay, pause, close, answers, tracking, and its error rules. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<>();
    AdFixture sdk;

    AdController slot(String slotId, AdResponse... ads) throws Exception {
        sdk = new AdFixture(app, folder.newFolder(), ads);
        return new AdController(app, sdk.env, sdk.env.requestFactory.createSession(slotId, AdFlag.CUSTOM_LAYOUT, false, true), null,
                AdFixture.listen(new FiveAdHolder(new AdConfig() {
                }), calls));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadAdTakesTheCachedAdToLoadedOrTheEmptySlotToError() throws Exception {
        AdController controller = slot(SLOT, AdFixture.ad("a", 1).build());
        assertEquals(LoadState.NOT_LOADED, controller.getState());
        controller.loadAd(true);
        assertEquals(LoadState.LOADING, controller.getState());
        idle();
        assertEquals(LoadState.LOADED, controller.getState());
        assertEquals("a", controller.adData.get().descriptor.adId);
        assertNotNull(controller.adView.get());
        assertEquals(Arrays.asList("LOAD"), sdk.events());
        assertTrue(sdk.http.contains("GET https://127.0.0.1/b/LOADED"));
        assertEquals(Arrays.asList("Load"), calls);

        calls.clear();
        AdController empty = slot(SLOT);
        empty.loadAd(true);
        idle();
        assertEquals(LoadState.ERROR, empty.getState());
        assertEquals(Arrays.asList("LoadError NO_AD"), calls);
        assertTrue(sdk.http.get(0).startsWith("POST " + AdFixture.ERRORS));
    }

    /** Waits for the click-through's own thread to send its event. */
    void awaitEvent(String kind) throws InterruptedException {
        for (int i = 0; i < 500 && !sdk.events().contains(kind); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void afterLoadEachActionSendsItsEventAndBeaconAndReachesTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        sdk = new AdFixture(activity, folder.newFolder(), AdFixture.ad("a", 1).build());
        BannerAdLoader banner = new BannerAdLoader(activity, SLOT, AdFixture.listen(new FiveAdHolder(new AdConfig() {
        }), calls), frame, false, true);
        AdController controller = banner.controller;
        controller.loadAd(true);
        idle();
        AdFixture.play(activity, controller);
        // the overlay's taps reach the controller through its AdEventHandler: 4 toggles the hold,
        // 1 clicks through, 6 closes
        List<HitArea> areas = banner.adView.assetGroup.hitAreas;
        banner.adView.onItemClickListener.onItemClick(areas.get(4), 300);
        AdFixture.idle(200);
        assertTrue(controller.isPaused());
        banner.adView.onItemClickListener.onItemClick(areas.get(4), 300);
        AdFixture.idle(200);
        banner.adView.onItemClickListener.onItemClick(areas.get(1), 300);
        awaitEvent("REDIRECT");
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://127.0.0.1/click/a", opened.getDataString());
        controller.applyQuestionnaireAnswers(5);
        controller.replayCurrent();
        AdFixture.idle(300);
        banner.adView.onItemClickListener.onItemClick(areas.get(6), 900);
        idle();

        assertEquals(LoadState.CLOSED, controller.getState());
        assertEquals(0, frame.getChildCount());
        // releasing the playing view on close detaches it, which the movie reports as a last pause
        assertEquals(Arrays.asList("Load", "Start", "Pause", "Resume", "Click", "Replay", "Close", "Pause"), calls);
        assertEquals(Arrays.asList("LOAD", "PAUSE", "RESUME", "REDIRECT", "QUESTIONNAIRE", "REPLAY", "CLOSE", "PAUSE"), sdk.events());
        List<String> beacons = new ArrayList<>();
        for (String line : sdk.http) {
            if (line.startsWith("GET")) {
                beacons.add(line.substring(line.lastIndexOf('/') + 1));
            }
        }
        assertEquals(Arrays.asList("LOADED", "PAUSE", "RESUME", "CLICK_BEACON", "REWIND", "CLOSE", "PAUSE"), beacons);
        assertTrue(sdk.http.toString().contains("\"extras\":{\"ch\":\"5\"}"));
    }
}
