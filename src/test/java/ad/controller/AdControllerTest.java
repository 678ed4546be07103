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
import ads.model.AdResponseBuilder;
import ads.target.Target;
import ads.target.TargetId;
import creative.HitArea;
import tracking.Milestone;
import tracking.TrackingMode;
import tracking.TrackingType;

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

    /** The error reports posted so far. */
    List<String> errorReports() {
        List<String> reports = new ArrayList<>();
        for (String line : new ArrayList<>(sdk.http)) {
            if (line.startsWith("POST " + AdFixture.ERRORS)) {
                reports.add(line.replaceAll(".*\"code\":\"(\\w+)\".*", "$1"));
            }
        }
        return reports;
    }

    @Test
    public void loadFailuresEndInErrorWithTheirType() throws Exception {
        AdController unknownSlot = slot("SLOT2", AdFixture.ad("a", 1).build());
        unknownSlot.loadAd(false);
        AdController featureSlot = new AdController(app, sdk.env, sdk.env.requestFactory.createSession(SLOT, AdFlag.CUSTOM_LAYOUT, true, true),
                null, AdFixture.listen(new FiveAdHolder(null), calls));
        featureSlot.loadAd(false);
        idle();
        assertEquals(Arrays.asList("BAD_SLOT_ID", "SLOT_FEATURE_UNSUPPORTED"), errorReports());
        assertEquals(Arrays.asList("LoadError BAD_SLOT_ID", "LoadError INTERNAL_ERROR"), calls);

        // no ad while the config is older than its ttl: a refresh starts, then the error
        calls.clear();
        AdController stale = slot(SLOT);
        sdk.cache.updateState(state -> new app.adview.factory.CacheState(state.source, state.mode, 0));
        stale.loadAd(true);
        idle();
        assertEquals("update", sdk.http.get(0));
        assertEquals(Arrays.asList("LoadError NO_AD"), calls);

        // a second load of a loaded slot fails it and frees its view
        calls.clear();
        AdController twice = slot(SLOT, AdFixture.ad("a", 1).build());
        twice.loadAd(false);
        twice.loadAd(false);
        idle();
        assertEquals(LoadState.ERROR, twice.getState());
        assertEquals(null, twice.adView.get());
        assertEquals(Arrays.asList("Load", "LoadError INTERNAL_ERROR"), calls);
        assertEquals(Arrays.asList("AD_CONTROLLER_UNEXPECTED_STATE_LOAD_AD"), errorReports());
    }

    @Test
    public void closeOutsideLoadedOrErrorIsReportedAndOnlyTheFirstErrorCounts() throws Exception {
        AdController controller = slot(SLOT, AdFixture.ad("a", 1).build());
        controller.close(0);
        // in ERROR a load is swallowed; a close is allowed, but with no ad it fails once more
        controller.loadAd(false);
        controller.close(0);
        idle();
        assertEquals(LoadState.ERROR, controller.getState());
        assertEquals(Arrays.asList("AD_CONTROLLER_UNEXPECTED_STATE_CLOSE", "AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE"), errorReports());
        assertEquals(Arrays.asList("ViewError INTERNAL_ERROR", "ViewError INTERNAL_ERROR"), calls);
    }

    static Target target(TrackingMode kind, String name) {
        Target target = new Target();
        target.targetId = new TargetId();
        target.targetId.type = TrackingType.REAL;
        target.targetId.kind = kind;
        target.targetId.thresholdMs = 1000;
        target.targetId.range = 0.5;
        target.urls = Arrays.asList("https://127.0.0.1/t/" + name);
        return target;
    }

    @Test
    public void eachTrackingTargetAndBeaconFiresOnce() throws Exception {
        AdResponseBuilder ad = AdFixture.ad("a", 1);
        ad.targets = Arrays.asList(target(TrackingMode.SUCCESSION, "succession"), target(TrackingMode.CUMULATIVE, "cumulative"));
        AdController controller = slot(SLOT, ad.build());
        controller.loadAd(false);
        // visible share per sample: the dip at 700 ms restarts the succession count only
        long[] times = {0, 600, 700, 800, 1300, 1900, 2500};
        double[] shares = {0.6, 0.6, 0.2, 0.6, 0.6, 0.6, 0.6};
        List<String> fired = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            int before = sdk.http.size();
            controller.updateProgress(times[i], shares[i]);
            for (String line : sdk.http.subList(before, sdk.http.size())) {
                fired.add(times[i] + " " + line.substring(line.lastIndexOf('/') + 1));
            }
        }
        assertEquals(Arrays.asList("1300 cumulative", "1900 succession"), fired);

        // a one-time beacon is fetched once, a repeatable one each time
        sdk.http.clear();
        controller.fireEventBeacons(Milestone.LOADED);
        controller.fireEventBeacons(Milestone.CLOSE);
        controller.fireEventBeacons(Milestone.CLOSE);
        controller.fireEventBeacons(Milestone.PAUSE);
        controller.fireEventBeacons(Milestone.PAUSE);
        assertEquals(Arrays.asList("GET https://127.0.0.1/b/CLOSE", "GET https://127.0.0.1/b/PAUSE", "GET https://127.0.0.1/b/PAUSE"),
                sdk.http);
    }
}
