/*
 * Runs the SDK against a local AdServer that SdkFixture.serve starts over a temporary folder; the
 * server is stopped after each test. The tests cover the app start through AdFormatsExample,
 * AdsConfigurator.configure, config updates, show checks on their own thread, and the reward,
 * native and banner formats. Outcomes are read from the shared AdEnvironment, from the ad
 * selector's ErrorHolder, from the loads list that listener feeds, and from the events, beacons
 * and logs the server records. Work finishes on other threads, so the tests wait with
 * SdkFixture.await on a named condition rather than for a fixed time.
 */
package ad.controller;

import static ad.controller.SdkFixture.await;
import static ad.controller.SdkFixture.cached;
import static ad.controller.SdkFixture.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;
import ads.core.AdCheckTask;
import ads.core.ErrorHolder;
import ads.core.ErrorInfo;
import ads.core.TrackFormats;
import ads.model.AdResponse;
import ads.model.AdScore;
import ads.model.CcId;
import ads.show.ShowInformationHandler;
import app.AdFormatsExample;
import app.adview.factory.CacheState;
import app.playback.PlaybackSession;
import app.playback.SessionConfig;

/** The SDK's start from the app, its ad list and disk cache, the show check, and its errors, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because the listener can add entries off the test thread while the test reads
     * the list.
     */
    final List<String> loads = new CopyOnWriteArrayList<>();
    final TrackFormats listener = new TrackFormats() {
        // Each outcome becomes one string, either "loaded <adId>" or "<code> <root code>", so a
        // whole run can be compared as one list.
        public void onLoaded(PlaybackSession session) {
            loads.add("loaded " + session.descriptor.adId);
        }

        public void onError(ErrorInfo error) {
            loads.add(error.code + " " + error.getRootErrorCode());
        }
    };
    AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkFixture.serve(app, tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static AdEnvironment env() {
        return AdEnvironmentFactory.getInstance().environment;
    }

    @Test
    public void appStartFetchesTheAdsIntoTheDiskCacheAndARestartKeepsThem() throws Exception {
        AdFormatsExample.start();
        AdEnvironment first = env();
        // These values come from the server's config and ad list: four slots, error logs on, and a
        // score of 2 for reward-slot's creative 1-1-1.
        CacheState state = first.cacheStore.getState();
        assertTrue(state.mode.sendErrorLogs);
        assertEquals(4, state.mode.slots.size());
        AdScore score = state.source.scores.get("reward-slot").get(0);
        assertEquals(new CcId(1, 1, 1), score.ccId);
        assertEquals(2, score.score);
        AdResponse reward = first.adLoader.adSelector.selectAd(request(first, "reward-slot", AdFlag.VIDEO_REWARD, true)).value.source;
        assertEquals("reward-1", reward.adId);
        // The cached entry for the reward's main resource must match the server's movie byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(server.folder, "movie.mp4").toPath()),
                Files.readAllBytes(new File(first.requestFactory.storage.entryFor(reward.mainResource).getAbsolutePath()).toPath()));

        // a new start with the server down puts the stored list back; its files are still complete
        server.stop();
        // With the environment cleared, configure builds a new one, and assertNotSame confirms
        // that.
        AdEnvironmentFactory.getInstance().environment = null;
        AdsConfigurator.configure(app, new AdRequestOptions("security-app"));
        AdEnvironment second = env();
        assertNotSame(first, second);
        ErrorHolder errors = second.adLoader.adSelector.errorHolder;
        // The failed fetch shows up only in the selector's ErrorHolder, so the test waits for it
        // there.
        await("failed fetch", () -> !errors.hasNoError());
        assertEquals("AD_LOAD_NETWORK_ERROR NETWORK_ERROR", errors.error.code + " " + errors.error.getRootErrorCode());
        // cached(second, 2) holds because the list stored by the first start is put back, and its
        // files are still complete on disk.
        assertTrue(cached(second, 2));
        assertEquals("view-1", second.adLoader.adSelector.selectAd(request(second, "native-slot", AdFlag.CUSTOM_LAYOUT, true)).value.source.adId);
    }

    @Test
    public void showCheckSaysShowNotShowOrSuppressedAndTheLoadFollows() throws Exception {
        AdsConfigurator.configure(app, new AdRequestOptions("security-app"));
        AdEnvironment env = env();
        await("ads cached", () -> cached(env, 2));
        // The four checks produce the four entries of loads in order. Banner-slot with cached ads
        // loads view-1, and without them it is not loadable. Quiet-slot is suppressed, and
        // other-slot is refused by the server.
        check(env, "banner-slot", AdFlag.CUSTOM_LAYOUT, true);
        check(env, "banner-slot", AdFlag.CUSTOM_LAYOUT, false);
        check(env, "quiet-slot", AdFlag.VIDEO_REWARD, true);
        check(env, "other-slot", AdFlag.VIDEO_REWARD, true);
        assertEquals(Arrays.asList("loaded view-1",
                // the server sends the whole ad when nothing is cached; a full-cache movie can't play uncached
                "AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE INTERNAL_ERROR",
                "AD_CHECK_ERROR_SUPPRESSED SUPPRESSED",
                "AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD NO_AD"), loads);
    }

    @Test
    public void garbageOrServerDownEndInTheirErrorTypeAndTheLogGoesOutOnlyWhenEnabled() throws Exception {
        File config = new File(server.folder, "config.json");
        String enabled = read(config);
        // The replace matches this exact spacing; the config then starts with error logs off, so
        // the first invalid response sends no log.
        write(config, enabled.replace("\"sendErrorLogs\": true", "\"sendErrorLogs\": false"));
        AdsConfigurator.configure(app, new AdRequestOptions("security-app"));
        AdEnvironment env = env();
        await("ads cached", () -> cached(env, 2));

        // valid JSON to the server, but a string where the client reads a CcId
        File bad = new File(server.folder, "bad.ad.json");
        // This is well-formed JSON, but ccId is a string where the client reads a CcId, so the
        // load fails as an invalid response and not as a network error.
        String garbage = "{\"adId\": \"bad-1\", \"ccId\": \"3-1-1\", \"priority\": 9, \"idMappings\": [{\"key\": \"banner-slot\", \"index\": 0}]}";
        write(bad, garbage);
        assertEquals("AD_LOAD_INVALID_RESPONSE NETWORK_ERROR", reload(env));
        // The show check hits the same bad ad and ends in AD_CHECK_INVALID_RESPONSE, the first
        // entry of loads.
        check(env, "banner-slot", AdFlag.CUSTOM_LAYOUT, true);

        // The bad ad is removed first so that this update succeeds and brings in the enabled flag.
        assertTrue(bad.delete());
        write(config, enabled);
        env.configUpdater.update();
        await("logs enabled", () -> env.cacheStore.getState().mode.sendErrorLogs);
        write(bad, garbage);
        assertEquals("AD_LOAD_INVALID_RESPONSE NETWORK_ERROR", reload(env));
        await("error log", () -> !server.logs.isEmpty());
        // Exactly one log arrives, because the earlier invalid response came while logs were
        // disabled.
        assertEquals(1, server.logs.size());
        assertTrue(server.logs.get(0), server.logs.get(0).contains("AD_LOAD_INVALID_RESPONSE"));

        server.stop();
        assertEquals("AD_LOAD_NETWORK_ERROR NETWORK_ERROR", reload(env));
        check(env, "banner-slot", AdFlag.CUSTOM_LAYOUT, true);
        // Reload errors go only to the ErrorHolder, so loads holds just the two show-check errors.
        assertEquals(Arrays.asList("AD_CHECK_INVALID_RESPONSE NETWORK_ERROR", "AD_CHECK_NETWORK_ERROR NETWORK_ERROR"), loads);
    }

    /** Runs a show check for the slot on its own thread, then the main looper that delivers the outcome. */
    void check(AdEnvironment env, String slot, AdFlag flag, boolean withCachedAds) throws InterruptedException {
        SessionConfig request = request(env, slot, flag, withCachedAds);
        // The check runs on its own thread, and join waits for it. The outcome is handed to the
        // main looper, so that looper is run afterwards to deliver it to listener.
        Thread thread = new Thread(new AdCheckTask(env.eventSenders, request, new ShowInformationHandler(env.adLoader, listener, request)));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetches the ad list again and gives the error it ends in. */
    static String reload(AdEnvironment env) throws InterruptedException {
        ErrorHolder errors = env.adLoader.adSelector.errorHolder;
        // Clearing under the holder's lock matters: an error left from an earlier fetch would
        // otherwise end the await at once with a stale code.
        synchronized (errors.lock) {
            errors.error = null;
        }
        env.configUpdater.update();
        await("load error", () -> !errors.hasNoError());
        return errors.error.code + " " + errors.error.getRootErrorCode();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void rewardAdLoadsPlaysFullScreenFromTheDiskCacheReportsAndCloses() throws Exception {
        // Robolectric's player knows only the cached file (registerMovies): the movie plays from the disk cache or not at all
        RewardAdWrapper reward = AdFormatsExample.reward(AdFormatsExample.start(), loads);
        assertEquals(LoadState.CLOSED, reward.getState());
        assertEquals(Arrays.asList("reward Load", "reward Start", "reward ViewThrough", "reward Close"), loads);
        // Events and beacons reach the server asynchronously, so the test waits for all 4 events
        // and 3 beacons before comparing them.
        await("events and beacons", () -> server.events.size() == 4 && server.beacons.size() == 3);
        assertEquals(Arrays.asList("LOAD reward-1", "READY reward-1", "VIEW_THROUGH reward-1", "CLOSE reward-1"), kinds(server.events));
        assertEquals(Arrays.asList("/beacon/reward-1/loaded", "/beacon/reward-1/vt100", "/beacon/reward-1/close"), server.beacons);
    }

    @Test
    public void nativeAndBannerAdsShowTheAdOfTheirSlot() throws Exception {
        Activity activity = AdFormatsExample.start();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        Button install = new Button(activity);
        NativeAdWrapper nativeAd = AdFormatsExample.nativeAd(activity, screen, install, loads);
        assertEquals(Arrays.asList("Stay safe", "Security", "Open", "Native and banner ad."),
                Arrays.asList(nativeAd.getTitle(), nativeAd.getAdvertiser(), nativeAd.getButtonText(), nativeAd.getDescription()));
        BannerAdLoader banner = AdFormatsExample.banner(activity, screen, loads);
        assertSame(banner.adView, ((FrameLayout) screen.getChildAt(2)).getChildAt(0));
        // 320 wide gives 240 high, a 4:3 movie.
        assertEquals(240, banner.scaleByRatio(320));
        SdkFixture.play(activity.getWindow().getDecorView());
        // Clicking the registered install button sends a REDIRECT event and the click beacon,
        // which the await below waits for.
        install.performClick();
        await("click", () -> kinds(server.events).contains("REDIRECT view-1") && server.beacons.size() == 3);
        assertEquals(Arrays.asList("native Load", "banner Load", "native Start", "banner Start"), loads);
        // Each format sends its own LOAD and READY for view-1, so both events appear twice.
        assertEquals(Arrays.asList("LOAD view-1", "LOAD view-1", "READY view-1", "READY view-1", "REDIRECT view-1"), kinds(server.events));
        assertEquals(Arrays.asList("/beacon/view-1/loaded", "/beacon/view-1/loaded", "/beacon/view-1/click"), server.beacons);
    }

    /** The kind and ad id of each event. */
    static List<String> kinds(List<String> events) {
        List<String> kinds = new ArrayList<>();
        for (String event : events) {
            // The pattern needs "kind" before "adId" in the JSON; an event without that order
            // stays unchanged in the list.
            kinds.add(event.replaceAll(".*\"kind\":\"(\\w+)\".*\"adId\":\"([\\w-]+)\".*", "$1 $2"));
        }
        return kinds;
    }
}
