package app.cache.config;

import config.VerificationMode;

/**
 * The media config the server sends with the ads.
 */
public class CacheMode {
    /** Whether CrashReporter sends error reports. */
    public boolean sendErrorLogs;
    /** Which overlay views are registered as friendly obstructions. */
    public VerificationMode verificationMode;
}
