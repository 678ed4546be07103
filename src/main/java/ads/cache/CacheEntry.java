package ads.cache;

import java.util.List;

/**
 * The verification entry of an ad: the scripts to load, the data handed to them, and the event
 * that counts as the impression.
 */
public class CacheEntry {
    /** The impression event. Only LOADED (4), BEGIN_TO_RENDER (5) and VIEWABLE (7) are supported. */
    public enum Kind {
        /**
         * Keep this order: the supported kinds sit at ordinals 4, 5 and 7.
         */
        UNSPECIFIED,
        DEFINED_BY_JAVASCRIPT,
        ONE_PIXEL,
        AUDIBLE,
        LOADED,
        BEGIN_TO_RENDER,
        OTHER,
        VIEWABLE
    }

    public List<CacheResource> resources;
    public String contextData;
    public Kind kind;
}
