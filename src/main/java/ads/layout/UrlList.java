/*
 * A plain holder for a collection of cache keys, without behaviour.
 */
package ads.layout;

import java.util.Collection;

import ads.model.CacheKey;

public class UrlList {
    public Collection<CacheKey> resources;
}
