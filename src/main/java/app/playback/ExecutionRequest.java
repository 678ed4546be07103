/*
 * Immutable bundle that carries a list of cached ads, execution metadata, session info and a delay
 * in milliseconds together as one request, with every field set once in the constructor.
 */
package app.playback;

import java.util.List;

import app.adview.factory.CacheState;

import app.metadata.ExecutionMetadata;

import ads.core.CachedAd;

public class ExecutionRequest {
	public final List<CachedAd> entries;
	public final ExecutionMetadata metadata;
	public final SessionInfo state;
	public final long delayMillis;

	public ExecutionRequest(CacheState cacheState, final List<CachedAd> entries, final ExecutionMetadata metadata,
							final SessionInfo state, final long delayMillis) {

		this.entries = entries;
		this.metadata = metadata;
		this.state = state;
		this.delayMillis = delayMillis;
	}
}
