/*
 * Groups a list of ad models, per-name score lists, cache-mode metadata and cached-ad operations.
 * The fields are final, but each collection is stored exactly as it was passed in.
 */
package ads.core;

import ads.model.AdScore;
import ads.model.CachedAdOperation;
import app.cache.config.CacheMode;

import java.util.List;
import java.util.Map;

public class AdResponse {
    public final List<ads.model.AdResponse> ads;
    public final Map<String, List<AdScore>> adsByName;
    public final CacheMode metadata;
    public final List<CachedAdOperation> extras;

    public AdResponse(List<ads.model.AdResponse> ads, Map<String, List<AdScore>> adsByName, CacheMode metadata, List<CachedAdOperation> extras) {
        this.ads = ads;
        this.adsByName = adsByName;
        this.metadata = metadata;
        this.extras = extras;
    }
}
