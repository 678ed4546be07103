package storage;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import ads.model.CacheKey;
import app.adview.factory.DiskCacheEntry;
import util.ReadResult;

/**
 * The registry of cache entries, keyed by KeyFactory.toKey. Each entry has a data file and an empty
 * marker file that is written once the data is complete.
 */
public class StorageRoot {
    /**
     * Appended to the data key, so "abc" has the marker "abc.done".
     */
    public static final String MARKER_SUFFIX = ".done";

    public final Object lock = new Object();
    public final Map<String, DiskCacheEntry> entries = new HashMap<>();
    public final DiskStorage storage;
    public final Handler diskIoHandler;

    public StorageRoot(DiskStorage storage, Handler diskIoHandler) {
        this.storage = storage;
        this.diskIoHandler = diskIoHandler;
    }

    /** Gets the entry of the resource, or creates and registers it. */
    public DiskCacheEntry entryFor(CacheKey key) {
        String k = KeyFactory.toKey(key);
        // Lookup and insert happen under one lock, so concurrent callers for one resource get the
        // same entry.
        synchronized (lock) {
            DiskCacheEntry entry = entries.get(k);
            if (entry == null) {
                // The marker is checked only when the entry is created. A failed check counts as
                // not complete.
                ReadResult<Boolean> marker = storage.exists(k + MARKER_SUFFIX);
                entry = new DiskCacheEntry(diskIoHandler, new FetchTask(storage, k, key),
                        new FetchTask(storage, k + MARKER_SUFFIX, key), marker.success && marker.value);
                entries.put(k, entry);
            }
            return entry;
        }
    }
}
