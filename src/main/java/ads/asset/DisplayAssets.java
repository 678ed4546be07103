/*
 * Groups an HTML asset set with the end card's assets.
 */
package ads.asset;

public class DisplayAssets {
    public HtmlAssets htmlAssets;
    public EndCardAssets endCardAssets;
}
