/*
 * A video asset, reaching its cached file through media.
 */
package ads.asset;

public class VideoAsset {
    public MediaRef media;
}
