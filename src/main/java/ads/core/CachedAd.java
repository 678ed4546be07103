package ads.core;

/**
 * A load candidate: the cached ad, the time from which it may play again, its weight for the
 * slot, and whether the playability check let it through.
 */
public class CachedAd {
    public final ResolvedAd entry;
    public final long availableFrom;
    public final int weight;
    /**
     * Candidates with false are left out of AdCheckTask's cachedAdIds.
     */
    public final boolean loadable;

    public CachedAd(ResolvedAd entry, long availableFrom, int weight, boolean loadable) {
        this.entry = entry;
        this.availableFrom = availableFrom;
        this.weight = weight;
        this.loadable = loadable;
    }
}
