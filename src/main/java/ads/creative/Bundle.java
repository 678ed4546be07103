/*
 * Cache keys of the resources that a layout asset's bundle needs.
 */
package ads.creative;

import java.util.Collection;

import ads.model.CacheKey;

public class Bundle {
    public Collection<CacheKey> resources;
}
