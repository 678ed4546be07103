package app.playback;

import app.adview.factory.CacheSnapshot;
import app.adview.factory.ImageLoader;

import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;

import app.playback.model.PlaybackType;

import app.verify.VerifiedResource;

import ads.creative.Creative;

import ads.model.AdResponse;

/**
 * descriptor is always handle.source. assetRecord and progressTracker are built on the same
 * snapshot.
 */
public class PlaybackSession {
	public final SessionDescriptor handle;

	public long startTime;
	public final AdResponse descriptor;
	public final CacheMode headers;
	public final TimingConfig timing;
	public final TrackHolder sessionInfo;
	public final Creative trackingInfo;
	public final CacheSnapshot assetRecord;
	public final ImageLoader progressTracker;
	public final PlaybackType playbackType;
	public final VerifiedResource adSlot;
	public final boolean preloaded;

	public PlaybackSession(SessionDescriptor handle, CacheMode headers, TimingConfig timing, Creative trackingInfo, TrackHolder sessionInfo, CacheSnapshot snapshot, PlaybackType playbackType, VerifiedResource adSlot, boolean preloaded) {
		this.handle = handle;
		this.descriptor = handle.source;
		this.headers = headers;
		this.timing = timing;
		this.trackingInfo = trackingInfo;
		this.sessionInfo = sessionInfo;
		this.assetRecord = snapshot;
		this.progressTracker = new ImageLoader(snapshot);
		this.adSlot = adSlot;
		this.playbackType = playbackType;
		this.preloaded = preloaded;
		// Stays 0 until set elsewhere.
		this.startTime = 0;
	}

	/**
	 * Synchronized on the session, so writers of startTime must hold the same monitor for their
	 * writes to be seen.
	 */
	public synchronized long getStartTime() {
		return startTime;
	}
}
