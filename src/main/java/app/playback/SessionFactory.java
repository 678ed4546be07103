/*
 * Turns a session descriptor and its config into a PlaybackSession, and also reads verification
 * SDK info and creates track holders. prepareSession runs three stages in order: an optional
 * verification setup made of reflective calls through VerifierRules, then creative lookup and
 * choice of playback type, then a cache snapshot taken under the trimmer's and storage's locks.
 * The verifier supplies the config, state, lock and script store, and receives every verification
 * error report. readSdkVersion pairs a reflectively read version with the verifier's current
 * state, and createSession builds a TrackHolder with a fresh random id.
 */
package app.playback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.adview.factory.CacheHolder;
import app.adview.factory.CacheSnapshot;
import app.adview.factory.CacheTrimmer;
import app.adview.factory.DiskCacheEntry;

import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;
import app.cache.config.VerificationConfig;

import app.metadata.NetworkEvaluator;

import app.playback.model.PlaybackType;

import storage.StorageRoot;

import util.ReadResult;
import app.util.result.ResultFactory;

import app.verify.VerifiedResource;
import app.verify.Verifier;
import app.verify.VerifierRules;
import app.verify.VerifierState;

import ad.controller.AdFlag;
import ad.controller.AdKind;
import ad.controller.AdRequestOptions;

import ads.cache.CacheEntry;
import ads.cache.CacheResource;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import ads.creative.Creative;

import ads.model.AdResponse;
import ads.model.CacheKey;
import ads.model.CacheType;

/**
 * Creates playback sessions, setting up optional verification and a cache snapshot for each.
 */

public class SessionFactory {

	/**
	 * Only appId is read from it, in createSession.
	 */
	public final AdRequestOptions settings;
	public final CacheHolder cacheStore;
	public final StorageRoot storage;
	public final Verifier verifier;
	/**
	 * Its monitor guards snapshot creation and registration, and its storage supplies the disk
	 * entries for each snapshot.
	 */
	public final CacheTrimmer trimmer;
	public final ResultFactory loader;
	public final NetworkEvaluator networkEvaluator;


	public SessionFactory(
			AdRequestOptions settings,
			CacheHolder cacheStore,
			StorageRoot storage,
			final Verifier verifier,
			CacheTrimmer trimmer,
			ResultFactory loader,
			NetworkEvaluator networkEvaluator) {
		this.settings = settings;
		this.cacheStore = cacheStore;
		this.storage = storage;
		this.verifier = verifier;
		this.trimmer = trimmer;
		this.loader = loader;
		this.networkEvaluator = networkEvaluator;
	}


	/**
	 * Verification problems are only reported and leave verified null, and the session is still built
	 * without verification. Only a missing creative or an unhandled ad type makes the result fail.
	 */
	public ReadResult<PlaybackSession> prepareSession(SessionDescriptor descriptor, SessionConfig config, boolean preload) {
		AdResponse source = descriptor.source;
		VerifiedResource verified = null;
		CacheEntry entry;
		VerificationConfig verificationConfig;
		// Verification is only set up when the ad carries a verification entry and it is enabled.
		if ((entry = source.placement) != null
				&& (verificationConfig = verifier.config) != null && verificationConfig.enabled) {
			// Every break leaves this block with verified still null and continues straight to building
			// the session.
			verify: {
				if (!VerifierRules.available) {
					verifier.reportError(Verifier.ErrorReason.VERIFICATION_NOT_SUPPORTED, entry,
							new ErrorInfo(ErrorCode.VERIFICATION_UNAVAILABLE));
					break verify;
				}
				VerifierState state;
				// The state is read under verifier.lock, but the check below works on this copy,
				// so a change made afterwards does not affect this call.
				synchronized (verifier.lock) {
					state = verifier.state;
				}
				if (state != VerifierState.ACTIVE) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry,
							new ErrorInfo(ErrorCode.VERIFIER_NOT_ACTIVE));
					break verify;
				}
				// The script is looked up by the key in the verifier's config. A missing script
				// stops verification but not the session.
				String script = verifier.scriptStore.read(verifier.config.scriptKey);
				if (script == null) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry,
							new ErrorInfo(ErrorCode.VERIFICATION_SCRIPT_MISSING));
					break verify;
				}
				Object partner = verifier.partner;
				if (partner == null) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry,
							new ErrorInfo(ErrorCode.VERIFICATION_PARTNER_MISSING));
					break verify;
				}

				// One verification resource is built per entry resource, in order. A failure on
				// any single resource abandons the whole verification rather than just skipping
				// that resource.
				ArrayList<Object> resources = new ArrayList<>();
				for (CacheResource resource : entry.resources) {
					URL url;
					try {
						url = new URL(resource.url);
					} catch (MalformedURLException e) {
						verifier.reportError(Verifier.ErrorReason.VERIFICATION_RESOURCE_REJECTED, entry,
								new ErrorInfo(ErrorCode.MALFORMED_VERIFICATION_URL, e));
						break verify;
					}
					String vendor = resource.vendor;
					String parameters;
					ReadResult resourceResult;
					// The vendor-and-parameters form is used only when both are non-null. For
					// example, a vendor with null parameters falls back to the URL-only form.
					if (vendor != null && (parameters = resource.parameters) != null) {
						resourceResult = VerifierRules.invoke(VerifierRules.resourceWithParamsMethod,
								VerifierRules.resourceClass, null, vendor, url, parameters);
					} else {
						resourceResult = VerifierRules.invoke(VerifierRules.resourceMethod,
								VerifierRules.resourceClass, null, url);
					}
					if (!resourceResult.success) {
						verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, resourceResult.error);
						break verify;
					}
					resources.add(resourceResult.value);
				}

				// The context is built from the partner, script, collected resources and the
				// entry's context data, with the final argument passed as null.
				ReadResult contextResult = VerifierRules.invoke(VerifierRules.contextMethod, VerifierRules.contextClass,
						null, partner, script, resources, entry.contextData, null);
				if (!contextResult.success) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, contextResult.error);
					break verify;
				}
				Object context = contextResult.value;

				Object impressionType;
				// Kind ordinals 4, 5 and 7 select the load, render and view impression types. Any
				// other ordinal, such as 6, is reported as unsupported.
				switch (entry.kind.ordinal()) {
					case 4:
						impressionType = VerifierRules.loadImpression;
						break;
					case 5:
						impressionType = VerifierRules.renderImpression;
						break;
					case 7:
						impressionType = VerifierRules.viewImpression;
						break;
					default:
						verifier.reportError(Verifier.ErrorReason.VERIFICATION_NOT_SUPPORTED, entry,
								new ErrorInfo(ErrorCode.UNSUPPORTED_VERIFICATION_KIND));
						break verify;
				}

				ReadResult configurationResult;
				// Ad type ordinal 1 gets the movie creative type with the native owner in both
				// owner slots. Ordinal 2 gets the display type with no owner in the second slot.
				// Any other ordinal stops verification.
				switch (source.adType.ordinal()) {
					case 1:
						configurationResult = VerifierRules.buildConfiguration(VerifierRules.movieCreativeType,
								impressionType, VerifierRules.nativeOwner, VerifierRules.nativeOwner, false);
						break;
					case 2:
						configurationResult = VerifierRules.buildConfiguration(VerifierRules.displayCreativeType,
								impressionType, VerifierRules.nativeOwner, VerifierRules.noOwner, false);
						break;
					default:
						verifier.reportError(Verifier.ErrorReason.VERIFICATION_NOT_SUPPORTED, entry,
								new ErrorInfo(ErrorCode.UNSUPPORTED_AD_KIND));
						break verify;
				}
				if (!configurationResult.success) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, configurationResult.error);
					break verify;
				}

				ReadResult sessionResult = VerifierRules.invoke(VerifierRules.sessionMethod, VerifierRules.sessionClass,
						null, configurationResult.value, context);
				if (!sessionResult.success) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, sessionResult.error);
					break verify;
				}
				Object session = sessionResult.value;

				ReadResult eventsResult = VerifierRules.invoke(VerifierRules.eventsMethod, VerifierRules.eventsClass,
						null, session);
				if (!eventsResult.success) {
					verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, eventsResult.error);
					break verify;
				}
				Object events = eventsResult.value;

				// Media events stay null for any ad type other than MOVIE. For MOVIE, failing to
				// obtain them abandons verification as a whole.
				Object mediaEvents = null;
				if (source.adType == AdKind.MOVIE) {
					ReadResult mediaEventsResult = VerifierRules.invoke(VerifierRules.mediaEventsMethod,
							VerifierRules.mediaEventsClass, null, session);
					if (!mediaEventsResult.success) {
						verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, entry, mediaEventsResult.error);
						break verify;
					}
					mediaEvents = mediaEventsResult.value;
				}

				// This is reached only when every step above succeeded, so verified is either
				// fully built or null.
				verified = new VerifiedResource(session, events, mediaEvents, entry, verifier.logger, verifier);
			}
		}

		// The creative lookup runs after verification, so a missing creative fails the result even
		// when verification objects were already built.
		Creative creative = AdResponse.findCreativeByKey(descriptor.source, config.slotRequest.slotId);
		if (creative == null) {
			return ReadResult.failure(new ErrorInfo(ErrorCode.CREATIVE_NOT_FOUND));
		}

		ReadResult<PlaybackType> playbackTypeResult;
		// Ordinal 1 picks partial or full cache playback from the source's cache type, and ordinal
		// 2 is NOT_MOVIE. Any other ordinal fails with the type's code in the message.
		switch (descriptor.source.adType.ordinal()) {
			case 1:
				if (descriptor.source.cacheType == CacheType.PARTIAL_CACHE_PLAYER) {
					playbackTypeResult = ReadResult.success(PlaybackType.PARTIAL_CACHE_PLAYER);
				} else {
					playbackTypeResult = ReadResult.success(PlaybackType.FULL_CACHE_PLAYER);
				}
				break;
			case 2:
				playbackTypeResult = ReadResult.success(PlaybackType.NOT_MOVIE);
				break;
			default:
				ErrorInfo error = new ErrorInfo(ErrorCode.UNKNOWN_CREATIVE_TYPE, "CreativeType: " + descriptor.source.adType.code);
				playbackTypeResult = ReadResult.failure(error);
		}

		if (!playbackTypeResult.success) {
			return ReadResult.failure(playbackTypeResult.error);
		}

		List<CacheKey> keys = descriptor.source.resources;
		CacheSnapshot snapshot;
		// The lock order here is the trimmer first, then its storage's lock. The map is filled
		// entirely inside the storage lock, so it reflects one moment of the storage.
		synchronized (trimmer) {
			StorageRoot root = trimmer.storage;
			HashMap<CacheKey, DiskCacheEntry> entries;
			synchronized (root.lock) {
				entries = new HashMap<>();
				for (CacheKey key : keys) {
					// Duplicate keys in the resource list collapse into one map entry, with the
					// later lookup kept.
					entries.put(key, root.entryFor(key));
				}
			}
			snapshot = new CacheSnapshot(entries);
			// The snapshot is registered through a WeakReference, so the registration alone does
			// not keep it reachable.
			trimmer.snapshots.references.add(new WeakReference(snapshot));
		}

		CacheMode cacheMode = config.cacheMode;
		TimingConfig timing = config.timing;
		TrackHolder slotRequest = config.slotRequest;
		PlaybackType playbackType = playbackTypeResult.value;
		// The new session starts with startTime 0 and takes the preload flag given here.
		PlaybackSession playbackSession = new PlaybackSession(descriptor, cacheMode, timing, creative, slotRequest, snapshot, playbackType, verified, preload);

		return ReadResult.success(playbackSession);
	}

	/**
	 * The version stays null if the reflective call fails. The verifier state is still read under
	 * verifier.lock and returned either way.
	 */
	public final SessionInfo readSdkVersion() {
		Method method = VerifierRules.getVersionMethod;
		Class<String> type = String.class;
		Object[] args = new Object[0];
		String sdkVersion = null;
		ReadResult versionResult = VerifierRules.invoke(method, type, null, args);
		if (versionResult.success) {
			sdkVersion = (String) versionResult.value;
		}
		VerifierState sessionState;
		synchronized (verifier.lock) {
			sessionState = verifier.state;
		}
		// The version is passed as the first argument, which SessionInfo stores as version.
		return new SessionInfo(sdkVersion, sessionState, "Samplevendor1");
	}

	/**
	 * Each call makes a new random UUID, so two calls with the same placement still get distinct
	 * ids. The app id comes from settings.
	 */
	public TrackHolder createSession(String placementId, AdFlag adFlag, boolean requiresFeature, boolean autoPlay) {
		return new TrackHolder(UUID.randomUUID().toString(), settings.appId, placementId, adFlag, requiresFeature, autoPlay);
	}
}
