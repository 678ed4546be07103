/*
 * Holds everything needed to play one prepared ad: the limiter handle and its ad response, cache
 * and timing settings, the creative, the slot request, a cache snapshot with an image loader over
 * it, the playback type and any verification. SessionFactory.prepareSession is what builds it,
 * from a SessionDescriptor and SessionConfig. Every field except startTime is final and set in the
 * constructor.
 */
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
 * descriptor is always handle.source. assetRecord and imageLoader are built on the same
 * snapshot.
 */
public class PlaybackSession {
	public final SessionDescriptor handle;

	/**
	 * Only mutable field. The constructor sets it to 0, and getStartTime reads it while
	 * synchronized on this session.
	 */
	public long startTime;
	public final AdResponse descriptor;
	public final CacheMode cacheMode;
	public final TimingConfig timing;
	public final TrackHolder slotRequest;
	public final Creative creative;
	public final CacheSnapshot assetRecord;
	public final ImageLoader imageLoader;
	public final PlaybackType playbackType;
	/**
	 * Null when prepareSession could not set up verification, or when the ad has no verification
	 * entry.
	 */
	public final VerifiedResource verification;
	/**
	 * Carries the preload flag that prepareSession received.
	 */
	public final boolean preloaded;

	public PlaybackSession(SessionDescriptor handle, CacheMode cacheMode, TimingConfig timing, Creative creative, TrackHolder slotRequest, CacheSnapshot snapshot, PlaybackType playbackType, VerifiedResource verification, boolean preloaded) {
		this.handle = handle;
		this.descriptor = handle.source;
		this.cacheMode = cacheMode;
		this.timing = timing;
		this.creative = creative;
		this.slotRequest = slotRequest;
		this.assetRecord = snapshot;
		this.imageLoader = new ImageLoader(snapshot);
		this.verification = verification;
		this.playbackType = playbackType;
		this.preloaded = preloaded;
		this.startTime = 0;
	}

	public synchronized long getStartTime() {
		return startTime;
	}
}
