/*
 * Maps cache keys to disk entries and carries a valid flag; CacheTrimmer protects a snapshot's
 * keys from removal only while valid is true.
 */
package app.adview.factory;

import java.util.Map;

import ads.model.CacheKey;

public class CacheSnapshot {
    public final Map<CacheKey, DiskCacheEntry> entries;
    public boolean valid;

    public CacheSnapshot(Map<CacheKey, DiskCacheEntry> entries) {
        this.entries = entries;
        this.valid = true;
    }

    public DiskCacheEntry getEntry(CacheKey key) {
        return entries.get(key);
    }
}
