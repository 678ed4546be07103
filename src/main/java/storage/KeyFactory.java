package storage;

import ads.core.Hashes;
import ads.model.CacheKey;

/**
 * Turns a resource into the file-name-safe key of its cache entry.
 */
public class KeyFactory {
    public static String toKey(CacheKey key) {
        // Only url goes into the hash, so two keys with the same url share one entry.
        return Hashes.sha256Base64(key.url);
    }
}
