/*
 * Checks how the fixture's cache holds ad state. A restored CacheState is installed as given. An
 * AdStoreMerger update removes, adds and prunes ads and their entries. Store removals delete only
 * files that no remaining ad refers to, and a broken movie takes each ad holding it. A second test
 * writes files straight into the fixture's disk to check the CacheLevel that SourceType.resolve
 * reports, then checks which files AdConfigStore lists. Each test builds its own AdFixture over a
 * fresh temporary folder.
 */
package ad.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.core.CacheLevel;
import ads.core.SourceType;
import ads.model.*;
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

    /**
     * Pairs alternate an ad and its Long value, keyed by the ad's ccId, so entries(a, 5L, b, 6L)
     * gives {a.ccId=5, b.ccId=6}; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException, and a repeated ad keeps its last value.
     */
    static Map<CcId, Long> entries(Object... pairs) {
        Map<CcId, Long> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(((AdResponse) pairs[i]).ccId, (Long) pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void restoredStateTakesMergesAndRemovalsAndFreesFilesNoAdNeeds() throws Exception {
        sdk = new AdFixture(RuntimeEnvironment.getApplication(), folder.newFolder(), a, b);
        // Both ads, with entries 5 and 6 and timestamp 7, which the merge below must exceed.
        CacheState restored = new CacheState(new SourceType(Arrays.asList(a, b), entries(a, 5L, b, 6L), null), new CacheMode(), 7);
        sdk.cache.updateState(new ConstantTransformer(sdk.store, restored));
        assertSame(restored, sdk.cache.getState());
        assertEquals(CacheLevel.COMPLETE, SourceType.resolve(a, null).cacheLevel);
        assertEquals(CacheLevel.COMPLETE, SourceType.resolve(b, null).cacheLevel);

        // a server update drops a and adds c, which shares b's movie; an entry without its ad is pruned
        AdResponseBuilder shared = AdFixture.ad("c", 3);
        shared.mainResource = b.mainResource;
        AdResponse c = shared.build();
        List<AdResponse> removed = new ArrayList<>();
        Map<String, List<AdScore>> scores = new HashMap<>();
        CacheMode mode = new CacheMode();
        // Removes a, adds c and brings entries for c (3) and for an ad x that is in no list; the
        // asserts expect x's entry dropped, b's 6 kept and a collected into removed.
        sdk.cache.updateState(new AdStoreMerger(sdk.store, removed, Arrays.asList(a.ccId), Arrays.asList(c),
                entries(c, 3L, AdFixture.ad("x", 4).build(), 4L), scores, mode));
        CacheState state = sdk.cache.getState();
        assertEquals(Arrays.asList(b, c), state.source.ads);
        assertEquals(entries(b, 6L, c, 3L), state.source.entries);
        assertEquals(Arrays.asList(a), removed);
        assertSame(scores, state.source.scores);
        assertSame(mode, state.mode);
        assertTrue(state.timestamp > 7);

        // The second id matches no cached ad and is ignored; removing b leaves c, which still
        // needs the movie file it shares with b.
        sdk.store.removeAds(Arrays.asList(b.ccId, new CcId(9, 9, 9)));
        AdFixture.idle(0);
        assertEquals(Arrays.asList(c), sdk.cache.getState().source.ads);
        assertEquals(entries(c, 3L), sdk.cache.getState().source.entries);
        // a's movie is deleted because no ad holds it now, while b's stays for c.
        assertFalse(sdk.disk.getFile(KeyFactory.toKey(a.mainResource)).exists());
        assertTrue(sdk.disk.getFile(KeyFactory.toKey(b.mainResource)).exists());

        // a broken movie takes every ad that holds it along
        sdk.env.lookup.collectAdsFor(b.mainResource);
        assertEquals(Arrays.asList(), sdk.cache.getState().source.ads);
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
        // With both movies, the poster and its marker written, the partial-cache ad counts as
        // ENOUGH while the full-cache ad on the same files is only INSUFFICIENT; n, with nothing
        // written, is NEVER.
        assertEquals(CacheLevel.ENOUGH, SourceType.resolve(partial.build(), null).cacheLevel);
        assertEquals(CacheLevel.INSUFFICIENT, SourceType.resolve(full.build(), null).cacheLevel);
        assertEquals(CacheLevel.NEVER, SourceType.resolve(AdFixture.ad("n", 3).build(), null).cacheLevel);

        File dir = folder.newFolder();
        // Created out of name order, so the expected list shows sorting; the _SUCCESS marker and
        // the unrelated name are left out.
        for (String name : Arrays.asList("adcfg-2", "adcfg-1", "adcfg-1_SUCCESS", "other")) {
            assertTrue(new File(dir, name).createNewFile());
        }
        assertEquals(Arrays.asList(new File(dir, "adcfg-1"), new File(dir, "adcfg-2")), Arrays.asList(new AdConfigStore(dir).listConfigFiles()));
    }
}
