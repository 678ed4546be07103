package ad.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.core.CacheLevel;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.model.AdScore;
import ads.model.CacheKey;
import ads.model.CacheType;
import ads.model.CcId;
import app.adview.factory.CacheState;
import app.cache.config.CacheMode;
import storage.KeyFactory;
import storage.StorageRoot;

/** The cached ad state: removing, merging and replacing it, the ads' cache levels, and the stored config files. */
@RunWith(RobolectricTestRunner.class)
public class AdStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final AdResponse a = AdFixture.ad("a", 1).build();
    final AdResponse b = AdFixture.ad("b", 2).build();
    AdFixture sdk;

    static Map<CcId, Long> entries(Object... pairs) {
        Map<CcId, Long> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(((AdResponse) pairs[i]).ccId, (Long) pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void removedAdsLeaveTheStateAndTheirFilesGoWhenNoAdNeedsThem() throws Exception {
        sdk = new AdFixture(RuntimeEnvironment.getApplication(), folder.newFolder(), a, b);
        CacheState restored = new CacheState(new SourceType(Arrays.asList(a, b), entries(a, 5L, b, 6L), null), new CacheMode(), 7);
        sdk.cache.updateState(new ConstantTransformer(sdk.store, restored));
        assertSame(restored, sdk.cache.getState());
        assertEquals(CacheLevel.COMPLETE, SourceType.resolve(a, null).cacheLevel);
        assertEquals(CacheLevel.COMPLETE, SourceType.resolve(b, null).cacheLevel);

        sdk.store.removeAds(Arrays.asList(a.ccId, new CcId(9, 9, 9)));
        AdFixture.idle(0);
        CacheState state = sdk.cache.getState();
        assertEquals(Arrays.asList(b), state.source.ads);
        assertEquals(entries(b, 6L), state.source.entries);
        assertTrue(state.timestamp > 7);
        assertFalse(sdk.disk.getFile(KeyFactory.toKey(a.mainResource)).exists());
        assertTrue(sdk.disk.getFile(KeyFactory.toKey(b.mainResource)).exists());

        // a broken movie takes every ad that holds it along
        sdk.env.lookup.collectAdsFor(b.mainResource);
        assertEquals(Arrays.asList(), sdk.cache.getState().source.ads);
    }

    @Test
    public void mergerDropsAddsAndPrunesThenReplacesScoresAndMode() throws Exception {
        sdk = new AdFixture(RuntimeEnvironment.getApplication(), folder.newFolder(), a, b);
        sdk.cache.updateState(state -> new CacheState(new SourceType(Arrays.asList(a, b), entries(a, 1L, b, 2L), null), state.mode, 0));
        AdResponse c = AdFixture.ad("c", 3).build();
        AdResponse unknown = AdFixture.ad("x", 4).build();
        List<AdResponse> removed = new ArrayList<>();
        Map<String, List<AdScore>> scores = new HashMap<>();
        scores.put("S", Arrays.asList(new AdScore(c.ccId, 3)));
        CacheMode mode = new CacheMode();
        sdk.cache.updateState(new AdStoreMerger(sdk.store, removed, Arrays.asList(a.ccId), Arrays.asList(c), entries(c, 3L, unknown, 4L),
                scores, mode));
        CacheState state = sdk.cache.getState();
        assertEquals(Arrays.asList(b, c), state.source.ads);
        assertEquals(entries(b, 2L, c, 3L), state.source.entries);
        assertEquals(Arrays.asList(a), removed);
        assertSame(scores, state.source.scores);
        assertSame(mode, state.mode);
    }

    @Test
    public void cacheLevelFollowsTheDiskAndConfigFilesSkipTheirMarkers() throws Exception {
        sdk = new AdFixture(RuntimeEnvironment.getApplication(), folder.newFolder());
        AdResponseBuilder partial = AdFixture.ad("p", 1);
        partial.cacheType = CacheType.PARTIAL_CACHE_PLAYER;
        partial.companionResource = CacheKey.ofUrl("https://127.0.0.1/poster.png");
        AdResponseBuilder full = AdFixture.ad("f", 2);
        full.companionResource = partial.companionResource;
        for (AdResponseBuilder ad : Arrays.asList(partial, full)) {
            sdk.disk.write(KeyFactory.toKey(ad.mainResource), new byte[100]);
        }
        sdk.disk.write(KeyFactory.toKey(partial.companionResource), new byte[10]);
        sdk.disk.write(KeyFactory.toKey(partial.companionResource) + StorageRoot.MARKER_SUFFIX, new byte[0]);
        assertEquals(CacheLevel.ENOUGH, SourceType.resolve(partial.build(), null).cacheLevel);
        assertEquals(CacheLevel.INSUFFICIENT, SourceType.resolve(full.build(), null).cacheLevel);
        assertEquals(CacheLevel.NEVER, SourceType.resolve(AdFixture.ad("n", 3).build(), null).cacheLevel);

        File dir = folder.newFolder();
        for (String name : Arrays.asList("adcfg-2", "adcfg-1", "adcfg-1_SUCCESS", "other")) {
            assertTrue(new File(dir, name).createNewFile());
        }
        assertEquals(Arrays.asList(new File(dir, "adcfg-1"), new File(dir, "adcfg-2")), Arrays.asList(new AdConfigStore(dir).listConfigFiles()));
    }
}
