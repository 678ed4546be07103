package adconfig;

import ads.model.CacheKey;

/** A control drawn as a text label or as a cached image. */
public class AdSpec {
    public enum LayoutType {
        TEXT,
        IMAGE
    }

    /**
     * TEXT draws from labelSpec and IMAGE from cacheKey.
     */
    public LayoutType layoutType;
    public LabelSpec labelSpec;
    public CacheKey cacheKey;
}
