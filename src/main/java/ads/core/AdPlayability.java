package ads.core;

import ad.controller.AdFlag;
import ad.controller.AdKind;
import ads.model.CacheType;
import ads.model.KeyIndex;
import ads.creative.Creative;
import ads.cache.CacheEntry;

/**
 * A AdPlayability checks whether an ad can be played or not.
 */
public class AdPlayability {
    private static final String TAG = AdPlayability.class.toString();
    /**
     * True only when a creative matches uuid and the URL that flag needs is present. Any other
     * flag ordinal gives false.
     */
    public boolean isPlayable(ads.model.AdResponse ad, String uuid, AdFlag flag) {
        CacheEntry cached = ad.placement;
        if (ads.model.AdResponse.findCreativeByKey(ad, uuid) == null) {
            return false;
        }

        Creative[] creatives = new Creative[1]; // This is to access definitely assigned variable
        creatives[0] = ads.model.AdResponse.findCreativeByKey(ad, uuid);
        // Flag ordinal 6 needs the primary URL, ordinal 7 the secondary one.
        boolean creativeCached = creatives[0] != null &&
                ((flag.ordinal() == 6 && creatives[0].primaryUrl != null) ||
                 (flag.ordinal() == 7 && creatives[0].secondaryUrl != null));

        return creativeCached;
    }

    /**
     * Empty creatives or empty id mappings give false.
     */
    public boolean hasFreshCreative(ads.model.AdResponse ad, long now) {
        // An ad whose delayMs is already before now counts as stale.
        if (ad.delayMs < now) {
            return false;
        }

        // True when some creative has a matching id mapping.
        for (Creative creative: ad.creatives) {
            boolean creativeWithBacking = false;
            for (KeyIndex ids: ad.idMappings) {
                int correspondingId = ids.index;
                if (correspondingId == creative.creativeId) {
                    creativeWithBacking = true;
                    break;
                }
            }
            if (creativeWithBacking) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run in this order: freshness, then a COMPLETE cache level for movies on the
     * full-cache player, then creative playability.
     */
    public boolean canPlay(ads.model.AdResponse ad, String playId, AdFlag flag, CacheLevel cacheLevel, long now) {
        if (!hasFreshCreative(ad, now)) {
            return false;
        }

        if (ad.adType == AdKind.MOVIE) {
            // If it is video ads, check cache level first.
            if (ad.cacheType == CacheType.FULL_CACHE_PLAYER &&
                    cacheLevel != CacheLevel.COMPLETE) {
                return false;
            }
        }

        if (!isPlayable(ad, playId, flag)) {
            return false;
        }
        return true;
    }
}
