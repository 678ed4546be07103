package ad.controller;

import java.util.HashSet;
import java.util.Set;

import ads.model.AdResponse;
import ads.model.CacheKey;
import app.adview.factory.CacheHolder;
import app.adview.factory.CacheTrimmer;

/**
 * The ads' files in the disk cache. Removing an ad drops the cache entries that no ad left in the
 * state and no open session still needs, so a resource shared with another ad stays.
 */
public class AdStorageImpl implements AdStorage {
    public final CacheHolder cache;
    public final CacheTrimmer trimmer;

    public AdStorageImpl(CacheHolder cache, CacheTrimmer trimmer) {
        this.cache = cache;
        this.trimmer = trimmer;
    }

    @Override
    public void removeAd(AdResponse ad) {
        Set<CacheKey> kept = new HashSet<>();
        // Read after the ad has left the state, so its files go unless another ad still lists
        // them. The ad argument itself is not read.
        for (AdResponse other : cache.getState().source.ads) {
            kept.addAll(other.resources);
        }
        trimmer.removeUnusedEntries(kept);
    }
}
