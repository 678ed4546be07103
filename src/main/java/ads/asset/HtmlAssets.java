/*
 * Holds up to three assets: a video, an image, a playable.
 */
package ads.asset;

public class HtmlAssets {
    public VideoAsset video;
    public ImageAsset image;
    public PlayableAsset playable;
}
