package ads.model;

/** Specifies with ad experience ad enables. */
public enum CacheType{
    /** Full cache experience for movie ads. */
    FULL_CACHE_PLAYER(1),

    /** Partial cache experience for movie ads. */
    PARTIAL_CACHE_PLAYER(2);

    /** Integer representation of the cache type. */
    public final int code;

    /**
     * Codes are explicit, 1 and 2, and do not follow declaration order.
     */
    CacheType(int code) {
        this.code = code;
    }
}
