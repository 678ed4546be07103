/*
 * Wraps one layout asset so a layout can list it.
 */
package ads.layout;

public class AssetRef {
    public LayoutAsset asset;
}
