/*
 * Pairs the media assets with the interstitial's assets of a creative.
 */
package ads.asset;

public class VideoAssets {
    public MediaAssets mediaAssets;
    public InterstitialAssets interstitialAssets;
}
