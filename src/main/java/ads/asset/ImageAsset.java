/*
 * An image asset, reaching its cached file through media.
 */
package ads.asset;

public class ImageAsset {
    public MediaRef media;
}
