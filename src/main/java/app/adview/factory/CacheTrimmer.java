/*
 * Removes disk cache entries whose keys are neither active nor listed in a valid registered
 * snapshot. The protected cache keys are first turned into storage keys. The storage root's entry
 * map is then scanned under its lock. Each unprotected entry is marked closed, its cleanup is
 * posted to its handler, and it is dropped from the map.
 */
package app.adview.factory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ads.model.CacheKey;
import storage.KeyFactory;
import storage.StorageRoot;
import util.ListQueue;

public class CacheTrimmer {
    public StorageRoot storage;
    public ListQueue<CacheSnapshot> snapshots;

    public CacheTrimmer(StorageRoot root) {
        storage = root;
        snapshots = new ListQueue<>();
    }

    public synchronized void removeUnusedEntries(Set<CacheKey> activeKeys) {
        Set<CacheKey> allProtectedKeys = new HashSet<>();
        allProtectedKeys.addAll(activeKeys);
        // Draining empties the snapshot queue, so each registered snapshot protects its keys for
        // one trim only.
        for (CacheSnapshot snapshot : snapshots.drain()) {
            if (snapshot.valid) {
                allProtectedKeys.addAll(snapshot.entries.keySet());
            }
        }
        StorageRoot root = this.storage;
        Set<String> protectedStorageKeys = new HashSet<>();
        for (CacheKey key : allProtectedKeys) {
            protectedStorageKeys.add(KeyFactory.toKey(key));
        }
        synchronized (root.lock) {
            Iterator<Map.Entry<String, DiskCacheEntry>> iterator = root.entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DiskCacheEntry> entry = iterator.next();
                if (!protectedStorageKeys.contains(entry.getKey())) {
                    DiskCacheEntry value = entry.getValue();
                    boolean closeNow;
                    // closeNow is true only for the first caller to close the entry, so an entry
                    // already closed elsewhere is removed from the map without posting a second
                    // cleanup.
                    synchronized (value.lock) {
                        closeNow = !value.closed;
                        value.closed = true;
                    }
                    if (closeNow) {
                        value.handler.post(new EntryCleanup(value));
                    }
                    iterator.remove();
                }
            }
        }
    }
}
