/*
 * Drives one ad slot's AdController through an AdFixture built over a temporary folder and a set
 * of cached ads. The tests check the state, the listener calls recorded in calls, and the stats
 * events, beacons, error codes and HTTP requests the fixture records. Work queued by the
 * controller runs only under AdFixture.idle or await, so tests call these before asserting on
 * results that arrive later. Each call to slot replaces sdk, so errors() and the other sdk queries
 * see only the most recently built slot.
 */
package ad.controller;

import static ad.controller.AdFixture.SLOT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.target.Target;
import ads.target.TargetId;
import app.adview.factory.CacheState;
import creative.HitArea;
import tracking.*;

/** One slot's lifecycle in AdController: load, the actions after it, tracking, and its error rules. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every slot made in one test, so calls from several slots accumulate in order.
     */
    final List<String> calls = new ArrayList<>();
    AdFixture sdk;

    /**
     * Builds a fresh fixture whose cache holds ads. It then creates a custom layout session for
     * slotId, passing requiresFeature on to the session.
     */
    AdController slot(String slotId, boolean requiresFeature, AdResponse... ads) throws Exception {
        sdk = new AdFixture(RuntimeEnvironment.getApplication(), folder.newFolder(), ads);
        return new AdController(RuntimeEnvironment.getApplication(), sdk.env,
                sdk.env.requestFactory.createSession(slotId, AdFlag.CUSTOM_LAYOUT, requiresFeature, true), null, AdFixture.listen(calls));
    }

    /**
     * The error codes sent by the current fixture, under the key "code".
     */
    List<String> errors() {
        return sdk.sent(AdFixture.ERRORS, "code");
    }

    @Test
    public void loadAdTakesTheCachedAdToLoadedOrTheEmptySlotToError() throws Exception {
        AdController controller = slot(SLOT, false, AdFixture.ad("a", 1).build());
        assertEquals(LoadState.NOT_LOADED, controller.getState());
        controller.loadAd(true);
        // The load has started but not finished; it only completes once idle runs the queued work.
        assertEquals(LoadState.LOADING, controller.getState());
        AdFixture.idle(0);
        assertEquals(LoadState.LOADED, controller.getState());
        assertEquals("a", controller.adData.get().descriptor.adId);
        assertTrue(controller.adView.get() instanceof PlayerCallbacks);
        assertEquals(Arrays.asList("LOAD"), sdk.events());
        assertEquals(Arrays.asList("LOADED"), sdk.beacons());
        assertEquals(Arrays.asList("Load"), calls);

        calls.clear();
        // With no cached ad, the server report gets NO_CACHED_AD while the listener sees NO_AD.
        AdController empty = slot(SLOT, false);
        empty.loadAd(true);
        AdFixture.idle(0);
        assertEquals(LoadState.ERROR, empty.getState());
        assertEquals(Arrays.asList("NO_CACHED_AD"), errors());
        assertEquals(Arrays.asList("LoadError NO_AD"), calls);
    }

    @Test
    public void afterLoadEachActionSendsItsEventAndBeaconAndReachesTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        sdk = new AdFixture(activity, folder.newFolder(), AdFixture.ad("a", 1).build());
        BannerAdLoader banner = new BannerAdLoader(activity, SLOT, AdFixture.listen(calls), frame, false, true);
        AdController controller = banner.controller;
        controller.loadAd(true);
        AdFixture.idle(0);
        AdFixture.play(activity.getWindow(), controller);
        // the overlay's taps reach the controller through its AdEventHandler: hit area 4 toggles
        // the hold, 1 clicks through, 6 closes
        List<HitArea> areas = banner.adView.assetGroup.hitAreas;
        banner.adView.onItemClickListener.onItemClick(areas.get(4), 300);
        AdFixture.idle(200);
        // The first tap on area 4 pauses the ad and the second resumes it, giving the Pause and
        // Resume calls below.
        assertTrue(controller.isPaused());
        banner.adView.onItemClickListener.onItemClick(areas.get(4), 300);
        AdFixture.idle(200);
        banner.adView.onItemClickListener.onItemClick(areas.get(1), 300);
        // The click-through starts an activity for the ad's click URL asynchronously, so the test
        // waits for it before reading it.
        AdFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://127.0.0.1/click/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // The answer 5 is sent as the QUESTIONNAIRE event's extras, which the final assertion
        // finds as "ch":"5".
        controller.applyQuestionnaireAnswers(5);
        controller.replayCurrent();
        AdFixture.idle(300);
        banner.adView.onItemClickListener.onItemClick(areas.get(6), 900);
        AdFixture.idle(0);

        assertEquals(LoadState.CLOSED, controller.getState());
        assertEquals(0, frame.getChildCount());
        // releasing the playing view on close detaches it, which the movie reports as a last pause
        assertEquals(Arrays.asList("Load", "Start", "Pause", "Resume", "Click", "Replay", "Close", "Pause"), calls);
        assertEquals(Arrays.asList("LOAD", "PAUSE", "RESUME", "REDIRECT", "QUESTIONNAIRE", "REPLAY", "CLOSE", "PAUSE"), sdk.events());
        assertEquals(Arrays.asList("LOADED", "PAUSE", "RESUME", "CLICK_BEACON", "REWIND", "CLOSE", "PAUSE"), sdk.beacons());
        assertTrue(sdk.http.toString().contains("\"extras\":{\"ch\":\"5\"}"));
    }

    @Test
    public void loadFailuresEndInErrorWithTheirType() throws Exception {
        // Each load fails at once: the unknown slot id gives BAD_SLOT_ID, and the slot that
        // requires a feature gives INTERNAL_ERROR.
        slot("SLOT2", false, AdFixture.ad("a", 1).build()).loadAd(false);
        slot(SLOT, true, AdFixture.ad("a", 1).build()).loadAd(false);
        // no ad while the config is older than its ttl: a refresh starts, then the error
        AdController stale = slot(SLOT, false);
        // A timestamp of 0 makes the configuration older than its ttl.
        sdk.cache.updateState(state -> new CacheState(state.source, state.mode, 0));
        stale.loadAd(false);
        // The refresh request is the first HTTP request the fixture records.
        assertEquals("update", sdk.http.get(0));
        AdController twice = slot(SLOT, false, AdFixture.ad("a", 1).build());
        twice.loadAd(false);
        // A second load while the first is still running is rejected with INTERNAL_ERROR; the
        // listener sees the first load's Load before this error.
        twice.loadAd(false);
        AdFixture.idle(0);
        // Four slots leave five calls, one for each load, in the order the loads were made.
        assertEquals(Arrays.asList("LoadError BAD_SLOT_ID", "LoadError INTERNAL_ERROR", "LoadError NO_AD", "Load", "LoadError INTERNAL_ERROR"),
                calls);
        assertEquals(Arrays.asList("AD_CONTROLLER_UNEXPECTED_STATE_LOAD_AD"), errors());
        assertNull("a failed slot frees its view", twice.adView.get());
    }

    @Test
    public void theShowCheckAsksTheServerWhichCachedAdToLoad() throws Exception {
        // the server names a cached ad (the first is gone), declines, or answers garbage
        for (String reply : Arrays.asList("{\"mode\":5,\"ads\":[{\"showType\":2,\"adId\":\"gone\"},{\"showType\":2,\"adId\":\"a\"}]}",
                "{\"mode\":3}", "<html>")) {
            // Each reply gets a new slot, while calls keeps growing, so the three replies give
            // Load, NO_AD and NETWORK_ERROR in order.
            AdController controller = slot(SLOT, false, AdFixture.ad("a", 1).build());
            sdk.slot.needsCheck = true;
            sdk.replies.put("http://127.0.0.1/sdk/check", reply);
            controller.loadAd(true);
            // Waits for the check reply to move the slot out of LOADING, then runs whatever that
            // queued.
            AdFixture.await(() -> controller.getState() != LoadState.LOADING);
            AdFixture.idle(0);
            // The check request is a POST that names the slot and lists the cached ad ids, here
            // only "a".
            assertTrue(sdk.http.get(0).matches("POST http://127.0.0.1/sdk/check .*\"slotId\":\"SLOT1\".*\"cachedAdIds\":\\[\"a\"].*"));
        }
        assertEquals(Arrays.asList("Load", "LoadError NO_AD", "LoadError NETWORK_ERROR"), calls);

        // an error log goes under the server URL's path too
        AdsConfigurator.serverUrl = "http://127.0.0.1/sdk";
        sdk.cache.getState().mode.sendErrorLogs = true;
        CrashReporter.reportError(new IllegalStateException("log"));
        AdFixture.await(() -> sdk.http.toString().contains("ander"));
        // Exactly one error log goes to the ander path under the configured server URL, under the
        // key "err".
        assertEquals(1, sdk.sent("http://127.0.0.1/sdk/ander", "err").size());
    }

    @Test
    public void attachingBeforeTheAdOrTheMediaConfigIsThereSendsNoReadyEvent() throws Exception {
        AdController controller = slot(SLOT, false, AdFixture.ad("a", 1).build());
        sdk.cache.getState().mode.readyEventEnabled = true;
        // This attach comes before any load, and the next one comes after the media configuration
        // is removed; neither may send READY.
        controller.onAttached();
        sdk.cache.updateState(state -> new CacheState(state.source, null, state.timestamp));
        controller.onAttached();
        assertTrue(sdk.events().isEmpty());
    }

    @Test
    public void closeOutsideLoadedOrErrorIsReportedAndOnlyTheFirstErrorCounts() throws Exception {
        AdController controller = slot(SLOT, false, AdFixture.ad("a", 1).build());
        controller.close(0);
        // in ERROR a load is swallowed; a close is allowed, but with no ad it fails once more
        controller.loadAd(false);
        controller.close(0);
        AdFixture.idle(0);
        assertEquals(LoadState.ERROR, controller.getState());
        // The first close reports an unexpected state. The load in ERROR adds nothing, and the
        // later close reports that no loaded ad was available.
        assertEquals(Arrays.asList("AD_CONTROLLER_UNEXPECTED_STATE_CLOSE", "AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE"), errors());
        assertEquals(Arrays.asList("ViewError INTERNAL_ERROR", "ViewError INTERNAL_ERROR"), calls);
    }

    /**
     * Builds a real-time target that fires after 1000 ms counted at a visible share of 0.5 or
     * more; 0.6 counts and 0.2 does not.
     */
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
        AdController controller = slot(SLOT, false, ad.build());
        controller.loadAd(false);
        // visible share per sample: the dip at 700 ms restarts the succession count only
        long[] times = {0, 600, 700, 800, 1300, 1900, 2500};
        double[] shares = {0.6, 0.6, 0.2, 0.6, 0.6, 0.6, 0.6};
        List<String> fired = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            // Counting the beacons before each sample ties every new beacon to the time that
            // produced it.
            int before = sdk.beacons().size();
            controller.updateProgress(times[i], shares[i]);
            for (String name : sdk.beacons().subList(before, sdk.beacons().size())) {
                fired.add(times[i] + " " + name);
            }
        }
        assertEquals(Arrays.asList("1300 cumulative", "1900 succession"), fired);

        // a one-time beacon is fetched once, a repeatable one each time
        sdk.http.clear();
        for (Milestone milestone : Arrays.asList(Milestone.LOADED, Milestone.CLOSE, Milestone.CLOSE, Milestone.PAUSE, Milestone.PAUSE)) {
            controller.fireEventBeacons(milestone);
        }
        // LOADED, already fetched during the load, is not fetched again; CLOSE is fetched once and
        // the repeatable PAUSE twice.
        assertEquals(Arrays.asList("CLOSE", "PAUSE", "PAUSE"), sdk.beacons());
    }
}
