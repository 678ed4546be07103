package app.cache.config;

/** Whether ads are verified, and the cache key of the verification service's script. */
public class VerificationConfig {
    public boolean enabled;
    /**
     * Names the script in the cache, as the other cache keys do.
     */
    public String scriptKey;
}
