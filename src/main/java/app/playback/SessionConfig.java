/*
 * Groups the settings for one playback request: the slot request, cache mode, timing, cached ad
 * sources, session info, settings and the request time.
 */
package app.playback;

import java.util.List;

import app.adview.factory.CacheState;

import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;

import settings.Settings;

import ads.core.CachedAd;

/**
 * Only slotRequest, cacheMode and timing are read by prepareSession. slotRequest supplies the
 * creative key used to find the creative.
 */
public class SessionConfig {
	/**
	 * Besides the creative lookup, it is passed unchanged into the resulting PlaybackSession.
	 */
	public final TrackHolder slotRequest;
	public final CacheMode cacheMode;
	public final TimingConfig timing;
	public final List<CachedAd> sources;
	public final SessionInfo sessionInfo;
	public final Settings settings;
	public final long requestTimeMillis;

	public SessionConfig(TrackHolder slotRequest, CacheMode cacheMode, TimingConfig timing, CacheState cacheState, List<CachedAd> sources, SessionInfo sessionInfo, Settings settings, long requestTimeMillis) {
		this.slotRequest = slotRequest;
		this.cacheMode = cacheMode;
		this.timing = timing;
		this.sources = sources;
		this.sessionInfo = sessionInfo;
		this.settings = settings;
		this.requestTimeMillis = requestTimeMillis;
	}
}
