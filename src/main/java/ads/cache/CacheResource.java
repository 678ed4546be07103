package ads.cache;

/** One verification script: its URL, and the vendor and parameters it is given. */
public class CacheResource {
    public String url;
    public String vendor;
    /**
     * Kept as a raw string and handed on unparsed.
     */
    public String parameters;
}
