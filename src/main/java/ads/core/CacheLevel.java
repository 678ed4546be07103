package ads.core;

/** Level of cached ads
 * A CacheLevel enumeration gives the potential level
 * that a media can provide currently.
 */
public enum CacheLevel {
    /**
     * Values rise with how much is cached, from 1 up to 4.
     */
    NEVER(1),
    INSUFFICIENT(2),
    ENOUGH(3),
    COMPLETE(4);

    public final int value;
    CacheLevel(int value) {
        this.value = value;
    }
}
