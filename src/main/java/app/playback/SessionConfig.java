package app.playback;

import java.util.List;

import app.adview.factory.CacheState;

import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;

import settings.Settings;

import ads.core.CachedAd;

/**
 * Only sessionInfo, headers and timing are read by prepareSession. sessionInfo supplies the
 * creative key used to find the creative.
 */
public class SessionConfig {
	public final TrackHolder sessionInfo;
	public final CacheMode headers;
	public final TimingConfig timing;
	public final List<CachedAd> sources;
	public final SessionInfo tracker;
	public final Settings settings;
	public final long timeoutMillis;

	public SessionConfig(TrackHolder sessionInfo, CacheMode headers, TimingConfig timing, CacheState cacheState, List<CachedAd> sources, SessionInfo tracker, Settings settings, long timeoutMillis) {
		this.sessionInfo = sessionInfo;
		this.headers = headers;
		this.timing = timing;
		this.sources = sources;
		this.tracker = tracker;
		this.settings = settings;
		this.timeoutMillis = timeoutMillis;
	}
}
