package ads.asset;

import ads.model.CacheKey;

/** The cached file behind an asset. */
public class MediaRef {
    /**
     * The key into the disk cache that holds this asset's file.
     */
    public CacheKey resource;
}
