package ads.layout;

import ads.creative.Bundle;
import ads.model.CacheKey;

/** One asset placed by a layout, with every resource it needs cached. */
public class LayoutAsset {
    /**
     * The asset's own cached resource; the fields below add the rest.
     */
    public CacheKey resource;
    public DynamicBundle dynamicBundle;
    public Bundle bundle;
    public SlotConfig slotConfig;
    public UrlList urlList;
}
