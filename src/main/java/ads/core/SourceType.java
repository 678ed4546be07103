package ads.core;

import java.util.List;
import java.util.Map;

import ad.controller.AdEnvironmentFactory;
import ads.model.AdResponse;
import ads.model.AdScore;
import ads.model.CacheKey;
import ads.model.CacheType;
import ads.model.CcId;
import app.adview.factory.DiskCacheEntry;
import storage.StorageRoot;
import util.ReadResult;

/**
 * The cached ad inventory: the ads, the next playable time of each ad, and the ads' scores per
 * slot id. The list and maps are kept as passed in.
 */
public class SourceType {
    public final List<AdResponse> ads;
    public final Map<CcId, Long> entries;
    public final Map<String, List<AdScore>> scores;

    public SourceType(List<AdResponse> ads, Map<CcId, Long> entries, Map<String, List<AdScore>> scores) {
        this.ads = ads;
        this.entries = entries;
        this.scores = scores;
    }

    /**
     * The ad with how much of it is in the SDK's disk cache: COMPLETE when every resource is
     * complete; ENOUGH for a partial-cache movie whose other resources are complete and whose
     * movie has begun; INSUFFICIENT when something is there; else NEVER. The level does not
     * depend on the device.
     */
    public static ResolvedAd resolve(AdResponse ad, DeviceInfo deviceInfo) {
        StorageRoot root = AdEnvironmentFactory.getInstance().environment.requestFactory.storage;
        // An ad with no resources keeps allComplete true and comes out COMPLETE.
        boolean allComplete = true;
        boolean othersComplete = true;
        boolean anyData = false;
        boolean movieBegun = false;
        for (CacheKey key : ad.resources) {
            DiskCacheEntry entry = root.entryFor(key);
            // An active entry counts as complete, so its size is not read.
            boolean complete = entry.isActive();
            ReadResult<Integer> size = complete ? null : entry.getSize();
            // Short-circuit || means the null size of a complete entry is never read. A failed
            // size read, or 0 bytes, counts as not begun.
            boolean begun = complete || (size.success && size.value > 0);
            allComplete &= complete;
            anyData |= begun;
            // The main resource only decides movieBegun and is left out of othersComplete.
            if (key.equals(ad.mainResource)) {
                movieBegun = begun;
            } else {
                othersComplete &= complete;
            }
        }
        CacheLevel level;
        if (allComplete) {
            level = CacheLevel.COMPLETE;
        } else if (ad.cacheType == CacheType.PARTIAL_CACHE_PLAYER && othersComplete && movieBegun) {
            // E.g. a movie with some bytes cached and every other file complete gives ENOUGH, but
            // only for PARTIAL_CACHE_PLAYER.
            level = CacheLevel.ENOUGH;
        } else {
            level = anyData ? CacheLevel.INSUFFICIENT : CacheLevel.NEVER;
        }
        return new ResolvedAd(ad, level);
    }
}
