package app.cache.config;

/**
 * The media config the server sends with the ads.
 */
public class CacheMode {
    public boolean readyEventEnabled;
    public long ttl;
    public boolean sendErrorLogs;
}
