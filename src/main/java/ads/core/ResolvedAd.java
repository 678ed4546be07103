package ads.core;

import ads.model.AdResponse;

/** A cached ad with how much of it is in the disk cache. */
public class ResolvedAd {
    public final AdResponse ad;
    /**
     * Worked out once by SourceType.resolve and final, so it does not follow later downloads.
     */
    public final CacheLevel cacheLevel;

    public ResolvedAd(AdResponse ad, CacheLevel cacheLevel) {
        this.ad = ad;
        this.cacheLevel = cacheLevel;
    }
}
