package storage;

/**
 * One cache file: the store that holds it and its key there.
 */
public class FetchTask implements CacheDirectory {
    public final DiskStorage request;
    public final String key;
    /** Handed on to the sessions and records of this file. */
    public final Object options;

    public FetchTask(DiskStorage request, String key, Object options) {
        this.request = request;
        this.key = key;
        this.options = options;
    }
}
