/*
 * Cache keys of the resources in a layout asset's dynamic bundle.
 */
package ads.layout;

import java.util.Collection;

import ads.model.CacheKey;

public class DynamicBundle {
    public Collection<CacheKey> resources;
}
