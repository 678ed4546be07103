package ad.controller;

/**
 * The kind of an ad. Ordinal 1 is the movie and ordinal 2 the still display ad; the session
 * factory and the playability check switch on these ordinals.
 */
public enum AdKind {
    UNKNOWN(0),
    /**
     * Ordinals equal the codes here. The switches go by ordinal, so keep this order.
     */
    MOVIE(1),
    IMAGE(2);

    /** The code the ad server sends. */
    public final int code;

    AdKind(int code) {
        this.code = code;
    }
}
