package storage;

/**
 * One cache file: the store that holds it and its key there.
 */
public class FetchTask implements CacheDirectory {
    public final DiskStorage storage;
    /**
     * For the marker this is the data key plus StorageRoot.MARKER_SUFFIX. cacheKey is the same for
     * both files.
     */
    public final String key;
    /** Handed on to the sessions and records of this file. */
    public final Object cacheKey;

    public FetchTask(DiskStorage storage, String key, Object cacheKey) {
        this.storage = storage;
        this.key = key;
        this.cacheKey = cacheKey;
    }
}
