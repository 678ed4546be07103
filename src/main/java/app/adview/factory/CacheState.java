/*
 * Immutable record of a cache state: its source, its mode and a timestamp; CacheHolder.updateState
 * compares states by mode.
 */
package app.adview.factory;

import app.cache.config.CacheMode;
import ads.core.SourceType;

public class CacheState {
    public final SourceType source;
    public final CacheMode mode;
    public final long timestamp;

    public CacheState(SourceType source, CacheMode mode, long timestamp) {
        this.source = source;
        this.mode = mode;
        this.timestamp = timestamp;
    }
}
