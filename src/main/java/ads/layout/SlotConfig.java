package ads.layout;

import ads.model.CacheKey;

/** The snippet and slot files of a layout asset. */
public class SlotConfig {
    /**
     * Both are cache keys, so each names a cached file.
     */
    public CacheKey snippet;
    public CacheKey slot;
}
