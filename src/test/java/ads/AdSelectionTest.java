/*
 * Exercises the path from cached candidates to a playing session. AdSelector.selectAd spends one
 * random draw on suppression and drops candidates that cannot serve the request. It then draws
 * among the rest by weight, skipping any whose network is at its session cap in the shared
 * SessionLimiter. ShowInformationHandler reads a server AdGroup, picks an item through the
 * AdController, and reports either a loaded PlaybackSession or an error to the TrackFormats
 * listener. Loading finishes on the main looper, so each handler call is followed by idling it.
 * SessionFactory chooses the player type and verification and issues request ids.
 */
package ads;

import static ads.AdModelTest.NOW;
import static ads.AdModelTest.SLOT;
import static ads.AdModelTest.playable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.controller.AdFlag;
import ad.controller.AdKind;
import ad.controller.AdRequestOptions;
import ads.cache.CacheEntry;
import ads.core.AdCache;
import ads.core.AdPlayability;
import ads.core.CacheLevel;
import ads.core.CachedAd;
import ads.core.ErrorCode;
import ads.core.ErrorHolder;
import ads.core.ErrorInfo;
import ads.core.ResolvedAd;
import ads.core.TrackFormats;
import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.model.CacheType;
import ads.show.AdController;
import ads.show.AdSelector;
import ads.show.ShowInformationHandler;
import app.adview.factory.CacheTrimmer;
import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;
import app.cache.config.VerificationConfig;
import app.model.AdGroup;
import app.model.AdItem;
import app.model.ShowPolicy;
import app.model.ShowType;
import app.playback.PlaybackSession;
import app.playback.SessionConfig;
import app.playback.SessionDescriptor;
import app.playback.SessionFactory;
import app.playback.SessionLimiter;
import app.playback.TrackHolder;
import app.playback.model.PlaybackType;
import app.verify.Verifier;
import app.verify.VerifierState;
import events.EventNotifier;
import storage.DiskStorage;
import storage.StorageRoot;
import tracking.ImpressionTracker;
import util.ReadResult;

/** AdSelector.selectAd, ShowInformationHandler with AdLoadRunnable, and SessionFactory. */
@RunWith(RobolectricTestRunner.class)
public class AdSelectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every selector and controller built in a test, so a session counted by one is seen
     * by the next.
     */
    final SessionLimiter limiter = new SessionLimiter();
    /**
     * Holds an error stored under a name. selectAd returns it once when nothing can be picked,
     * then drops it.
     */
    final ErrorHolder errors = new ErrorHolder(null);
    final List<String> calls = new ArrayList<>();
    final List<PlaybackSession> sessions = new ArrayList<>();
    /**
     * Records each outcome as a line in calls, loaded sessions as "loaded" plus the ad id and
     * errors by code name, so a test can compare the whole sequence.
     */
    final TrackFormats listener = new TrackFormats() {
        public void onLoaded(PlaybackSession session) {
            sessions.add(session);
            calls.add("loaded " + session.descriptor.adId);
        }

        public void onError(ErrorInfo error) {
            calls.add(error.code.name());
        }
    };

    /** A Random whose nextDouble gives these values in turn. */
    static Random draws(double... values) {
        // nextDouble returns the given values in order, and a test that draws more values than it
        // supplied fails with an index out of bounds. Other Random methods behave as usual.
        return new Random() {
            int next;

            @Override
            public double nextDouble() {
                return values[next++];
            }
        };
    }

    /**
     * The final true marks the entry as loadable; showDecisionsThatEndInAnError builds one with
     * false to get the cannot-be-loaded error.
     */
    static CachedAd cached(AdResponse ad, CacheLevel level, long availableFrom, int weight) {
        return new CachedAd(new ResolvedAd(ad, level), availableFrom, weight, true);
    }

    /**
     * Builds a VIDEO_REWARD request for SLOT at time NOW. suppressionRate is compared with the
     * first draw of each selectAd, and a draw below it suppresses the call: 0.99 against 1.0 is
     * suppressed, 0.5 against 0.25 is not.
     */
    static SessionConfig config(double suppressionRate, CachedAd... sources) {
        TimingConfig timing = new TimingConfig();
        timing.suppressionRate = suppressionRate;
        TrackHolder request = new TrackHolder("req-1", "app-1", SLOT, AdFlag.VIDEO_REWARD, false, false);
        return new SessionConfig(request, new CacheMode(), timing, null, Arrays.asList(sources), null, null, NOW);
    }

    /**
     * Storage sits under the temporary folder, so each test starts with an empty cache that JUnit
     * deletes afterwards.
     */
    SessionFactory factory(Verifier verifier) throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        StorageRoot root = new StorageRoot(new DiskStorage(folder.newFolder("cache")), main);
        return new SessionFactory(new AdRequestOptions("app-1"), null, root, verifier, new CacheTrimmer(root), null, null);
    }

    /**
     * The selector is seeded so its draws repeat from run to run, and it shares limiter and errors
     * with the test.
     */
    AdController controller() throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        AdPlayability playability = new AdPlayability();
        return new AdController(factory(new Verifier(null, null, null)), playability, limiter, new AdCache(),
                new AdSelector(playability, limiter, new Random(1), errors),
                new EventNotifier(main), new ImpressionTracker(main));
    }

    /**
     * Each selectAd uses its first draw for suppression. The ten values therefore split as two for
     * the first call, four for the second and two for each of the last two calls.
     */
    @Test
    public void selectAdDrawsByWeightAndCapsEachNetwork() {
        AdResponse a = playable("a", "net").build();
        AdResponse b = playable("b", "net").build();
        AdResponse c = playable("c", "other").build();
        // weights 2, 3, 5: offsets 0, 2, 5 of 10; draw 0.35 * 10 = 3.5 picks b
        AdSelector selector = new AdSelector(new AdPlayability(), limiter,
                draws(0.5, 0.35, 0.5, 0.1, 0.1, 0.6, 0, 0, 0, 0), errors);
        SessionConfig request = config(0.25, cached(a, CacheLevel.COMPLETE, 0, 2),
                cached(b, CacheLevel.COMPLETE, 0, 3), cached(c, CacheLevel.COMPLETE, 0, 5));

        ReadResult<SessionDescriptor> first = selector.selectAd(request);
        assertTrue(first.success);
        assertSame(b, first.value.source);

        // b's network is at its cap of 1: draws pick a, then b (both capped, so dropped), then c
        ReadResult<SessionDescriptor> second = selector.selectAd(request);
        // In the second call, 0.5 clears suppression. Then 0.1 of 10 is 1.0 and picks a, which is
        // capped and dropped. Next, 0.1 of the remaining 8 is 0.8 and picks b, also dropped.
        // Finally 0.6 of c's 5 is 3.0 and picks c.
        assertSame(c, second.value.source);

        // everything is capped now; once b's session ends, its network plays again
        assertFalse(selector.selectAd(config(0, cached(a, CacheLevel.COMPLETE, 0, 1))).success);
        // Ending b's session frees the cap on its network, so a, which is on the same network, can
        // be chosen again.
        first.value.active = false;
        assertSame(a, selector.selectAd(config(0, cached(a, CacheLevel.COMPLETE, 0, 1))).value.source);
    }

    /**
     * Each of the seven unfit candidates fails exactly one check, so the empty result shows that
     * every check rejects on its own.
     */
    @Test
    public void selectAdFiltersOutEachUnfitCandidate() {
        AdSelector selector = new AdSelector(new AdPlayability(), limiter, new Random(7), errors);
        AdResponseBuilder expired = playable("expired", "n");
        expired.delayMs = NOW - 1;
        AdResponseBuilder denied = playable("denied", "n");
        // An impressionUrls list that names the requested slot excludes the ad.
        denied.impressionUrls = Collections.singletonList(SLOT);
        AdResponseBuilder notAllowed = playable("notAllowed", "n");
        // A clickUrls list that names only another slot excludes the ad, while good's list naming
        // SLOT keeps it.
        notAllowed.clickUrls = Collections.singletonList("SLOT2");
        AdResponseBuilder noRewardUrl = playable("noRewardUrl", "n");
        // The request is VIDEO_REWARD, which needs the secondary url.
        noRewardUrl.creatives.get(0).secondaryUrl = null;
        AdResponseBuilder good = playable("good", "n");
        good.clickUrls = Collections.singletonList(SLOT);

        // The last three entries reuse the good ad but fail on weight 0, on an INSUFFICIENT cache
        // level, and on an availableFrom one millisecond after NOW.
        CachedAd[] unfit = {cached(expired.build(), CacheLevel.COMPLETE, 0, 1),
                cached(denied.build(), CacheLevel.COMPLETE, 0, 1),
                cached(notAllowed.build(), CacheLevel.COMPLETE, 0, 1),
                cached(noRewardUrl.build(), CacheLevel.COMPLETE, 0, 1),
                cached(good.build(), CacheLevel.COMPLETE, 0, 0),
                cached(good.build(), CacheLevel.INSUFFICIENT, 0, 1),
                cached(good.build(), CacheLevel.COMPLETE, NOW + 1, 1)};
        ReadResult<SessionDescriptor> none = selector.selectAd(config(0, unfit));
        assertFalse(none.success);
        assertEquals(ErrorCode.NO_CACHED_AD, none.error.code);

        List<CachedAd> withFit = new ArrayList<>(Arrays.asList(unfit));
        // ENOUGH is accepted by selection, and an availableFrom equal to NOW counts as available.
        withFit.add(cached(good.build(), CacheLevel.ENOUGH, NOW, 1));
        ReadResult<SessionDescriptor> one = selector.selectAd(config(0, withFit.toArray(new CachedAd[0])));
        assertEquals("good", one.value.source.adId);
    }

    @Test
    public void selectAdReportsSuppressionThenTheStoredErrorOnce() {
        // Three draws serve three calls: 0.99 is under rate 1.0 and suppresses, and the two zeros
        // are not under rate 0.
        AdSelector selector = new AdSelector(new AdPlayability(), limiter, draws(0.99, 0.0, 0.0), errors);
        CachedAd ad = cached(playable("a", "n").build(), CacheLevel.COMPLETE, 0, 1);
        assertEquals(ErrorCode.SUPPRESSED, selector.selectAd(config(1.0, ad)).error.code);

        errors.setError("load", new ErrorInfo(ErrorCode.AD_LOAD_NETWORK_ERROR));
        // With no candidates, the stored error is returned in place of NO_CACHED_AD.
        assertEquals(ErrorCode.AD_LOAD_NETWORK_ERROR, selector.selectAd(config(0)).error.code);
        // The previous call consumed the stored error, so the plain no-ad error follows.
        assertEquals(ErrorCode.NO_CACHED_AD, selector.selectAd(config(0)).error.code);
    }

    @Test
    public void showOneOfAdLoadsTheFirstItemThatCanPlay() throws Exception {
        AdController controller = controller();
        AdResponseBuilder stale = playable("stale", "n");
        stale.delayMs = NOW - 1;
        AdResponse cachedAd = playable("cached", "n").build();
        SessionConfig request = config(0, cached(cachedAd, CacheLevel.COMPLETE, 0, 1));
        // The stale new ad has expired and "missing" names no source in the request. Both are
        // passed over without any error being reported, and "cached" is loaded.
        List<AdItem> items = Arrays.asList(new AdItem(ShowType.SHOW_NEW_AD, stale.build(), null),
                new AdItem(ShowType.SHOW_CACHED_AD, null, "missing"),
                new AdItem(ShowType.SHOW_CACHED_AD, null, "cached"));

        new ShowInformationHandler(controller, listener, request).handleShowInformation(new AdGroup(ShowPolicy.SHOW_ONE_OF_AD, items));
        // The load completes through the main looper, so nothing reaches the listener until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("loaded cached"), calls);
        PlaybackSession session = sessions.get(0);
        assertSame(cachedAd, session.descriptor);
        assertSame(request.slotRequest, session.slotRequest);
        // The default cache type of playable is played from the full cache.
        assertEquals(PlaybackType.FULL_CACHE_PLAYER, session.playbackType);
        // The verifier was built without a configuration, so the session gets no verification.
        assertNull(session.verification);
        assertNotNull(session.assetRecord.getEntry(cachedAd.mainResource));
        // The trimmer's snapshot holds the new session's asset record.
        assertTrue(controller.sessionFactory.trimmer.snapshots.snapshot().contains(session.assetRecord));
        assertTrue("the load event stamps the load time", session.getStartTime() > 0);

        // a fresh ad is checked with no cache level, so a partly cached movie can play
        AdResponseBuilder fresh = playable("fresh", "m");
        fresh.cacheType = CacheType.PARTIAL_CACHE_PLAYER;
        // config(0) has no cached sources, so the new ad is judged on its own.
        new ShowInformationHandler(controller, listener, config(0)).handleShowInformation(
                new AdGroup(ShowPolicy.SHOW_ONE_OF_AD, Arrays.asList(new AdItem(ShowType.SHOW_NEW_AD, fresh.build(), null))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded fresh", calls.get(1));
    }

    @Test
    public void showDecisionsThatEndInAnError() throws Exception {
        AdController controller = controller();
        AdResponse unmapped = playable("unmapped", "u").build();
        // Clearing the mappings leaves the creative with no slot entry, which ends in
        // CREATIVE_NOT_FOUND.
        unmapped.idMappings.clear();
        // Loadable is false, so this ad can be chosen but not loaded.
        CachedAd notLoadable = new CachedAd(new ResolvedAd(playable("nl", "x").build(), CacheLevel.COMPLETE), 0, 1, false);
        AdResponseBuilder capped = playable("capped", "x");
        // A frequency cap of 0 puts the ad over its load limit. As the last item of its list, it
        // yields the exceed error rather than the not-loadable error of "nl" before it.
        capped.frequencyCap = 0;
        SessionConfig request = config(0, notLoadable, cached(capped.build(), CacheLevel.COMPLETE, 0, 1),
                cached(unmapped, CacheLevel.COMPLETE, 0, 1));
        // Each list pairs by index with the policies below. Each pair ends in exactly one error,
        // and the final assertion lists those errors in the same order.
        List<List<AdItem>> lists = Arrays.asList(null, null, Collections.emptyList(),
                Arrays.asList(new AdItem(ShowType.SHOW_CACHED_AD, null, "nl")),
                Arrays.asList(new AdItem(ShowType.SHOW_CACHED_AD, null, "nl"), new AdItem(ShowType.SHOW_CACHED_AD, null, "capped")),
                Arrays.asList(new AdItem(ShowType.SHOW_CACHED_AD, null, "unmapped")));
        ShowPolicy[] policies = {ShowPolicy.NOT_SHOW, ShowPolicy.SUPPRESSED, ShowPolicy.SHOW_ONE_OF_AD,
                ShowPolicy.SHOW_ONE_OF_AD, ShowPolicy.SHOW_ONE_OF_AD, ShowPolicy.SHOW_ONE_OF_AD};
        for (int i = 0; i < policies.length; i++) {
            new ShowInformationHandler(controller, listener, request).handleShowInformation(new AdGroup(policies[i], lists.get(i)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD", "AD_CHECK_ERROR_SUPPRESSED",
                "AD_CHECK_ERROR_WIN_AD_LIST_EMPTY", "AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED",
                "AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD", "CREATIVE_NOT_FOUND"), calls);
    }

    @Test
    public void prepareSessionPicksThePlayerAndSkipsUnavailableVerification() throws Exception {
        VerificationConfig verification = new VerificationConfig();
        verification.enabled = true;
        // Verification is enabled and a script is supplied for any key, yet the session still gets
        // no verification.
        SessionFactory factory = factory(new Verifier(verification, key -> "script", null));
        SessionConfig request = config(0);

        AdResponseBuilder partial = playable("partial", "n");
        partial.cacheType = CacheType.PARTIAL_CACHE_PLAYER;
        // A viewable placement with an empty resource list.
        partial.placement = new CacheEntry();
        partial.placement.kind = CacheEntry.Kind.VIEWABLE;
        partial.placement.resources = Collections.emptyList();
        ReadResult<PlaybackSession> session = factory.prepareSession(new SessionDescriptor(partial.build()), request, false);
        assertEquals(PlaybackType.PARTIAL_CACHE_PLAYER, session.value.playbackType);
        assertNull("no measurement SDK here, so no verification", session.value.verification);

        AdResponseBuilder image = playable("image", "n");
        image.adType = AdKind.IMAGE;
        // An image ad is given no movie player, and an unknown ad type is refused with
        // UNKNOWN_CREATIVE_TYPE.
        assertEquals(PlaybackType.NOT_MOVIE, factory.prepareSession(new SessionDescriptor(image.build()), request, true).value.playbackType);
        AdResponseBuilder unknown = playable("unknown", "n");
        unknown.adType = AdKind.UNKNOWN;
        assertEquals(ErrorCode.UNKNOWN_CREATIVE_TYPE,
                factory.prepareSession(new SessionDescriptor(unknown.build()), request, true).error.code);

        // appId comes from the AdRequestOptions given to the factory, and each call issues a fresh
        // request id.
        TrackHolder one = factory.createSession(SLOT, AdFlag.CUSTOM_LAYOUT, false, true);
        assertEquals("app-1", one.appId);
        assertEquals(SLOT, one.slotId);
        assertNotEquals(one.requestId, factory.createSession(SLOT, AdFlag.CUSTOM_LAYOUT, false, true).requestId);
        // No version is read here, and the verifier state stays INACTIVE.
        assertNull(factory.readSdkVersion().version);
        assertEquals(VerifierState.INACTIVE, factory.readSdkVersion().verifierState);
    }
}
