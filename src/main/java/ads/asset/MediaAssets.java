/*
 * A creative's media: video, image, playable key and trackers.
 */
package ads.asset;

import java.util.List;

import ads.model.CacheKey;

public class MediaAssets {
    public VideoAsset video;
    public ImageAsset image;
    public CacheKey playable;
    public List<TrackerRef> trackers;
}
