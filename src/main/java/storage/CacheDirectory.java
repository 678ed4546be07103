package storage;

/**
 * Marks one file of a cache entry (its data file or its completion marker).
 */
public interface CacheDirectory {
}
