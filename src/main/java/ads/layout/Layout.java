/*
 * A layout: the list of asset references it places, in order.
 */
package ads.layout;

import java.util.List;

public class Layout {
    public List<AssetRef> assetRefs;
}
