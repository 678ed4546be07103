package app.cache.config;

import java.util.List;

import config.VerificationMode;

/**
 * The media config the server sends with the ads.
 */
public class CacheMode {
    /** The config of each slot id and ad format. */
    public List<TimingConfig> slots;
    /**
     * Server-sent switch for the ready event.
     */
    public boolean readyEventEnabled;
    public long ttl;
    /** Whether CrashReporter sends error reports. */
    public boolean sendErrorLogs;
    /** Which overlay views are registered as friendly obstructions. */
    public VerificationMode verificationMode;
}
