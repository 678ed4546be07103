package app.cache.config;

/**
 * The media config the server sends with the ads.
 */
public class CacheMode {
    /** Whether CrashReporter sends error reports. */
    public boolean sendErrorLogs;
}
