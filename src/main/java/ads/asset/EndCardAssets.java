package ads.asset;

import ads.layout.Layout;
import ads.model.CacheKey;

/** The end card's assets; layout must be set, nestedLayout may be null. */
public class EndCardAssets {
    public VideoAsset video;
    public ImageAsset image;
    public PlayableAsset playable;
    /**
     * vast and mraid are cache keys to cached files.
     */
    public CacheKey vast;
    public CacheKey mraid;
    public Layout layout;
    public Layout nestedLayout;
}
