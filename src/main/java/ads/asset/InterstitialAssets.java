package ads.asset;

import ads.layout.Layout;
import ads.model.CacheKey;

/** The interstitial's assets; layout must be set, nestedLayout may be null. */
public class InterstitialAssets {
    public VideoAsset video;
    public ImageAsset image;
    /**
     * A bare cache key here, whereas PlayableAsset wraps its dynamic source in a MediaRef.
     */
    public CacheKey dynamicSource;
    public CacheKey vast;
    public CacheKey mraid;
    public Layout layout;
    public Layout nestedLayout;
}
