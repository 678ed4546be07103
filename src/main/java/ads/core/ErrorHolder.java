/*
 * Keeps the latest ErrorInfo under a lock so that threads can set it and check for its absence;
 * each setError replaces any earlier error.
 */
package ads.core;

import ad.controller.DebugLogger;

public class ErrorHolder {
    public final DebugLogger logger;
    public final Object lock;
    public ErrorInfo error;

    public ErrorHolder(DebugLogger logger) {
        this.logger = logger;
        this.lock = new Object();
        this.error = null;
    }

    public void setError(String tag, ErrorInfo error) {
        // The description is built but not used here.
        error.describe();
        // error must be non-null, since describe() is called on it before this store.
        synchronized (this.lock) {
            this.error = error;
        }
    }

    public boolean hasNoError() {
        synchronized (this.lock) {
            return this.error == null;
        }
    }
}
