package app.verify;

import ad.controller.DebugLogger;
import ads.cache.CacheEntry;
import ads.core.ErrorInfo;
import app.cache.config.VerificationConfig;

/**
 * The verification service's state: its config, whether it is active, the partner it runs for and
 * the script store. Its problems are reported to the debug log and never stop an ad.
 */
public class Verifier {
    /** Why verification of an ad was dropped. */
    public enum ErrorReason {
        VERIFICATION_NOT_SUPPORTED,
        ERROR_DURING_RESOURCE_LOAD,
        VERIFICATION_RESOURCE_REJECTED
    }

    public final VerificationConfig config;
    /**
     * Guards state; whoever reads or writes state must hold it.
     */
    public final Object lock = new Object();
    /** Written under lock; INACTIVE until the service is activated. */
    public VerifierState state = VerifierState.INACTIVE;
    public Object partner;
    public final DebugLogger logger;
    public final ScriptStore scriptStore;

    /**
     * Starts INACTIVE with no partner. A null logger mutes reportError.
     */
    public Verifier(VerificationConfig config, ScriptStore scriptStore, DebugLogger logger) {
        this.config = config;
        this.scriptStore = scriptStore;
        this.logger = logger;
    }

    /** Reports why verification of the entry was dropped. */
    public void reportError(ErrorReason reason, CacheEntry entry, ErrorInfo error) {
        // Without a logger the report is dropped. Only with a logger are entry and error read, and
        // then they must be non-null.
        if (logger != null) {
            logger.logMessage("verification dropped (" + reason + ", kind " + entry.kind + "): " + error.describe());
        }
    }
}
