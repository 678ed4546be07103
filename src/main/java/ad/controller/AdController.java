/*
 * Runs one ad slot from loading to close. It loads an ad session through the environment's loader,
 * builds the playback surface and overlay for it, and then reports clicks, replays, questionnaire
 * answers, closes and failures as queued stats events, beacons and listener notifications. The
 * load state moves from NOT_LOADED to LOADING, LOADED and CLOSED, and the failure paths can move
 * it to ERROR; each of these steps is checked under stateLock. The session and the surface are
 * held in atomic references that the load callback, the attach-timer thread and UI callbacks all
 * read, and most actions do nothing or report an error while those are empty. Sound changes go
 * through the SettingsStore, which calls back onSettingsChanged to mute the surface and pass the
 * volume to the verification session.
 */
package ad.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import attach.AttachListener;
import attach.AttachTracker;
import attach.TickTask;
import app.adview.factory.CacheState;
import ads.core.CachedAd;
import ads.core.AdCheckTask;
import ads.core.SourceType;
import ads.core.CloseNotifier;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.core.FiveAdHolder;
import ads.core.EventSenders;
import ads.core.AdPlayability;
import ads.core.LoadErrorNotifier;
import ads.core.TrackFormats;
import ads.core.LoadedNotifier;
import ads.core.PlaybackErrorNotifier;
import ads.core.RedirectNotifier;
import ads.core.AdReplayTask;
import ads.core.RecoveredTask;
import ads.core.ResolvedAd;
import ads.core.DeviceInfo;
import errors.LoadException;
import ads.show.AdLoadRunnable;
import ads.show.ErrorCallbackRunnable;
import ads.show.ShowInformationHandler;
import app.verify.Verifier;
import app.verify.VerifiedResource;
import app.verify.VerifierRules;
import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;
import app.playback.SessionFactory;
import app.playback.SessionConfig;
import app.playback.TrackHolder;
import app.playback.SessionDescriptor;
import app.playback.PlaybackSession;
import requests.BeaconRequest;
import requests.ErrorRequest;
import requests.EventRequest;
import util.ReadResult;
import settings.Settings;
import settings.SettingsListener;
import settings.SettingsStore;
import c2.FlagState;
import ads.model.CcId;
import ads.model.AdResponse;
import ads.model.AdScore;
import ads.target.Target;
import stats.AdError;
import stats.AdEvent;
import stats.EventSink;
import ads.creative.Creative;
import stats.PlaybackMode;
import tracking.TrackingEntry;
import tracking.ViewabilityTracker;
import tracking.Beacon;
import tracking.EventKind;
import tracking.Milestone;
import ads.target.TargetId;
import tracking.TrackingMode;
import tracking.TrackingType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves one slot and at most one loaded session. It registers itself as a settings
 * listener in the constructor and as an attach-timer listener in onAttached. It also passes itself
 * to the surface, overlay and viewability tracker it builds, so their callbacks come back here.
 */
public class AdController implements ViewListener, AttachListener, EventSink, AdStateListener, SettingsListener, HtmlClickCallback {
    public final Context context;
    public final AdEnvironment environment;
    public final AdOverlayView overlayView;
    public AdContainerHolder containerHolder;
    public final FiveAdHolder eventDispatcher;
    public final Handler mainHandler;
    public final TrackHolder adSlot;
    /**
     * Set in onLoaded and cleared only by releaseAdView's getAndSet(null), so a surface is
     * released at most once even when cleanup runs from several paths.
     */
    public final AtomicReference<AdSurface> adView = new AtomicReference<>(null);
    /**
     * Set as the first step of onLoaded and never cleared here, so it stays readable after close
     * or an error for the events and error reports that need it.
     */
    public final AtomicReference<PlaybackSession> adData = new AtomicReference<>(null);
    public final SettingsStore settingsStore;
    /**
     * Guards state; every transition reads and writes it while holding this monitor.
     */
    public final Object stateLock = new Object();
    /**
     * Per milestone, the beacon URLs already queued, so that a non-repeatable milestone sends each
     * URL only once.
     */
    public final EnumMap<Milestone, Set<String>> firedBeacons = new EnumMap<>(Milestone.class);
    public boolean viewThroughSent = false;
    /**
     * Created in onLoaded from the session's descriptor, so updateProgress needs a loaded ad
     * before it is called.
     */
    public ViewabilityTracker viewabilityTracker = null;
    /**
     * Highest progress reported so far; every event carries it, so rewinding does not lower the
     * value that events report.
     */
    public double maxProgress = 0.0;
    public LoadState state;
    /**
     * Non-null while the ad is shown full screen. createEvent uses it to tag events as
     * FULL_SCREEN, and the error paths release and clear it on the main thread.
     */
    public AdViewController fullscreenHost;

    public AdController(Context context, AdEnvironment environment, TrackHolder adSlot, AdOverlayView overlayView, FiveAdHolder eventDispatcher) {
        // loadAd accepts only NOT_LOADED, so a fresh controller can load exactly once.
        this.state = LoadState.NOT_LOADED;
        this.fullscreenHost = null;
        this.context = context;
        this.environment = environment;
        this.overlayView = overlayView;
        this.eventDispatcher = eventDispatcher;
        this.adSlot = adSlot;
        // Bound to the main looper so that view and verification work posted from timer or loader
        // threads runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Seeded from the environment's current settings. Registering this controller means that
        // every settings change, including those made by setSoundEnabled and onLoaded, reaches
        // onSettingsChanged.
        this.settingsStore = new SettingsStore(environment.currentSettings());
        this.settingsStore.addListener(this);
    }

    @Override
    public void onSettingsChanged(Settings newSettings) {
        // Only the enabled flag is used, so a change to any other part of the settings simply
        // reapplies the same mute state.
        this.applyAudioEnabled(newSettings.isEnabled());
    }

    @Override
    public void notifyViewDetached() {
        // The surface is detached first. If the ad was full screen, full screen is then closed and
        // both layouts of the host take the position the movie reached.
        AdSurface currentAdView = this.adView.get();
        if (currentAdView != null) {
            currentAdView.detach();
        }

        if (this.fullscreenHost != null) {
            this.fullscreenHost.closeFullScreen();
            AdViewController host = this.fullscreenHost;
            // Read after closeFullScreen, so the layouts show the position at which full screen
            // ended.
            int position = host.surface.getCurrentPosition();
            AdLayout firstObserver = host.inlineView;
            if (firstObserver != null) {
                firstObserver.updateProgress(position);
            }

            AdLayout secondObserver = host.fullscreenView;
            if (secondObserver != null) {
                secondObserver.updateProgress(position);
            }
        }

    }

    /**
     * The surface is muted on the calling thread; the verification volume, 1.0 when enabled and
     * 0.0 when disabled, is set later on the main thread.
     */
    public void applyAudioEnabled(boolean audioEnabled) {
        AdSurface currentAdView = this.adView.get();
        if (currentAdView != null) {
            currentAdView.setMuted(!audioEnabled);
        }

        final PlaybackSession currentAd = this.adData.get();
        if (currentAd != null && currentAd.verification != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VerifiedResource verification = currentAd.verification;
                    float volume = audioEnabled ? 1.0F : 0.0F;
                    Object media = verification.mediaEvents;
                    if (media != null) {
                        // A failed reflective call comes back as a ReadResult; it is only logged
                        // and does not change the ad's state.
                        ReadResult result = VerifierRules.invoke(VerifierRules.VOLUME_METHOD, void.class, media, volume);
                        if (!result.success) {
                            verification.logger.logMessage(result.error.describe());
                        }
                    }
                }
            });
        }

    }

    public final void releaseAdView() {
        // getAndSet(null) lets only one caller obtain the surface, so a repeated call skips the
        // release.
        AdSurface currentAdView = this.adView.getAndSet(null);
        if (currentAdView != null) {
            currentAdView.release();
        }

        // The parent is captured before the overlay is removed, so that it can still be asked to
        // lay out again afterwards.
        ViewGroup parent = null;
        if (this.overlayView != null) {
            parent = (ViewGroup)this.overlayView.getParent();
        }

        AdViewHelper.removeFromParent(this.overlayView);
        if (parent != null) {
            parent.requestLayout();
        }

    }

    /**
     * Returns null when no session is loaded; otherwise the creative whose key matches this slot's
     * id in the loaded response.
     */
    public final Creative getSlotConfig() {
        PlaybackSession ad = this.adData.get();
        return ad == null ? null : AdResponse.findCreativeByKey(ad.descriptor, this.adSlot.slotId);
    }

    public PlaybackSession getAdData() {
        return this.adData.get();
    }

    public LoadState getState() {
        // Read under the lock so that callers on other threads see the latest transition.
        synchronized(this.stateLock) {
            return this.state;
        }
    }

    /**
     * The bitmask goes out as a decimal string under "ch", so a mask of 5 is sent as "5". Without
     * a session the controller moves to ERROR instead.
     */
    public void applyQuestionnaireAnswers(int answersBitmask) {
        AdSurface currentAdView = this.adView.get();
        // With no surface the event is stamped at position 0.
        int position = currentAdView != null ? currentAdView.getCurrentPosition() : 0;
        PlaybackSession ad = this.adData.get();
        if (ad == null) {
            this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), position);
        } else {
            Map<String, String> additionalInfo = new HashMap<>();
            additionalInfo.put("ch", "" + answersBitmask);
            AdEvent event = this.createEvent(EventKind.QUESTIONNAIRE, position);
            event.extras = additionalInfo;
            this.sendEvent(event);
        }
    }

    /**
     * skipTracking is copied onto the REDIRECT event that RedirectTask receives. The click
     * interaction for verification uses the session read at the start of the method.
     */
    public void handleClick(boolean skipTracking) {
        AdSurface currentAdView = this.adView.get();
        int position = currentAdView != null ? currentAdView.getCurrentPosition() : 0;
        final PlaybackSession ad = this.adData.get();
        if (ad == null) {
            this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), position);
        } else {
            PlaybackSession actualAd = this.adData.get();
            if (actualAd == null) {
                this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), position);
            } else {
                AdEvent event = this.createEvent(EventKind.REDIRECT, position);
                event.skipTracking = skipTracking;
                String url = actualAd.slotRequest.slotId;
                // The consent flag decides whether the listener is told about the redirect, and it
                // is also handed to RedirectTask on its worker thread.
                boolean isGdprConsent = this.environment.gdprConsent.get();
                if (isGdprConsent) {
                    FiveAdHolder dispatcher = this.eventDispatcher;
                    dispatcher.handler.post(new RedirectNotifier(dispatcher));
                }

                // Click beacons are queued before the redirect thread starts, so they are queued
                // whatever that thread does.
                this.fireEventBeacons(Milestone.CLICK_BEACON);
                (new Thread(new RedirectTask(this, event, actualAd, isGdprConsent))).start();
            }

            if (ad.verification != null) {
                // Verification calls run on the main thread, like the other verification calls in
                // this class.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VerifiedResource verification = ad.verification;
                        Object media = verification.mediaEvents;
                        if (media != null) {
                            Object interaction = VerifierRules.CLICK_INTERACTION;
                            ReadResult result = VerifierRules.invoke(VerifierRules.INTERACTION_METHOD, void.class, media, interaction);
                            if (!result.success) {
                                verification.logger.logMessage(result.error.describe());
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Allowed only from LOADED or ERROR. From any other state the controller fails with a message
     * such as "CurrentState: LOADING" and sends no close event.
     */
    public void close(int position) {
        synchronized(this.stateLock) {
            if (this.state != LoadState.LOADED && this.state != LoadState.ERROR) {
                // failWithErrorCode takes stateLock again while this thread holds it; Java
                // monitors are reentrant, so this does not block.
                this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_CLOSE, "CurrentState: " + this.state.name()), position);
                return;
            }

            // CLOSED is set before any close work, so a second close finds CLOSED and fails
            // instead of closing twice.
            this.state = LoadState.CLOSED;
        }

        PlaybackSession actualAd = this.adData.get();
        if (actualAd == null) {
            this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), position);
        } else {
            // Order matters: the close event and the CLOSE beacons are queued first, then the
            // surface is released, then the listener is notified and the verification session is
            // finished.
            this.sendEvent(this.createEvent(EventKind.CLOSE, position));
            this.fireEventBeacons(Milestone.CLOSE);
            this.releaseAdView();
            FiveAdHolder dispatcher = this.eventDispatcher;
            dispatcher.handler.post(new CloseNotifier(dispatcher));
            VerifiedResource verification = actualAd.verification;
            if (verification != null) {
                ReadResult result = VerifierRules.invoke(VerifierRules.FINISH_METHOD, void.class, verification.session);
                if (!result.success) {
                    verification.logger.logMessage(result.error.describe());
                }
            }

            SessionDescriptor cachedAd = actualAd.handle;
            // The handle's active flag is cleared while holding the handle's monitor, so other
            // code that locks the handle sees the change.
            synchronized(cachedAd) {
                cachedAd.active = false;
            }

            actualAd.handle.active = false;
        }

    }

    /**
     * Works only while a surface exists. The OPEN_URL event records the target under "to" before
     * the viewer is started.
     */
    public void openUrl(String url) {
        AdSurface currentAdView = this.adView.get();
        if (currentAdView != null) {
            int position = currentAdView.getCurrentPosition();
            Map<String, String> additionalInfo = new HashMap<>();
            additionalInfo.put("to", url);
            AdEvent event = this.createEvent(EventKind.OPEN_URL, position);
            event.extras = additionalInfo;
            this.sendEvent(event);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }

    public void replayCurrent() {
        AdSurface currentAdView = this.adView.get();
        // With no surface the replay is stamped at position 0, and stats are always sent.
        int position = currentAdView == null ? 0 : currentAdView.getCurrentPosition();
        this.replay(position, true);
    }

    /**
     * With sendStats false, the REPLAY event and the REWIND beacons are skipped, but the surface
     * still restarts and the listener is still told.
     */
    public final void replay(int position, boolean sendStats) {
        PlaybackSession actualAd = this.adData.get();
        if (actualAd == null) {
            this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), position);
        } else {
            if (sendStats) {
                this.sendEvent(this.createEvent(EventKind.REPLAY, position));
                this.fireEventBeacons(Milestone.REWIND);
            }

            AdSurface currentAdView = this.adView.get();
            if (currentAdView != null) {
                currentAdView.replay();
            }

            FiveAdHolder dispatcher = this.eventDispatcher;
            dispatcher.handler.post(new AdReplayTask(dispatcher));
        }
    }

    /**
     * Does nothing when no surface exists.
     */
    public void pauseAd() {
        AdSurface currentAdView = this.adView.get();
        if (currentAdView != null) {
            currentAdView.pausePlayer();
        }

    }

    /**
     * Collects how long the ad has been in each REAL tracking range; ts is a timestamp and
     * progress is checked against each target's range. For example, in-range samples at 1000, 1200
     * and 1500 add 0, 200 and 300, so the entry has 500 and fires if its threshold is 500. The
     * target's mode decides whether an out-of-range sample keeps or clears the total.
     */
    public void updateProgress(long ts, double progress) {
        this.maxProgress = Math.max(this.maxProgress, progress);
        // Fired entries are skipped, so each entry fires at most once from this loop.
        for (TrackingEntry counter : this.viewabilityTracker.entries) {
            if (!counter.fired) {
                TargetId tracking = counter.target;
                if (tracking.type != TrackingType.REAL) {
                    continue;
                }

                if (AdViewHelper.isInRange(progress, tracking.range)) {
                    if (counter.started) {
                        // Measured from the previous sample, so each interval is counted once. The
                        // first in-range sample only starts the timing.
                        long duration = ts - counter.lastPosition;
                        counter.accumulated += duration;
                    } else {
                        counter.started = true;
                    }

                    long elapsed = counter.accumulated;
                    // Checked on every in-range sample, so an entry fires on the first sample
                    // whose total reaches thresholdMs, passing the full total.
                    if (elapsed >= counter.target.thresholdMs) {
                        counter.fire(elapsed);
                    }
                } else if (counter.started) {
                    // In succession mode the visible time has to be collected without interruption.
                    if (counter.target.kind == TrackingMode.SUCCESSION) {
                        counter.accumulated = 0L;
                    }

                    // In the other modes the total is kept, and visible time adds up across
                    // breaks.
                    counter.started = false;
                }

                // Stored for every unfired REAL entry, in range or not, so the time between an
                // out-of-range sample and the next one is never counted.
                counter.lastPosition = ts;
            }
        }
    }

    /**
     * Queues the beacons of the loaded response whose milestone equals type. With no session or no
     * beacon list it does nothing.
     */
    public final void fireEventBeacons(Milestone type) {
        PlaybackSession ad = this.adData.get();
        if (ad != null) {
            List<Beacon> beacons = ad.descriptor.beacons;
            if (beacons != null) {
                for (Beacon beacon : beacons) {
                    if (beacon.event != type) {
                        continue;
                    }

                    String url = beacon.url;
                    // A repeatable milestone queues its URLs on every call, without checking
                    // firedBeacons.
                    if (type.repeatable) {
                        EventSenders senders = this.environment.eventSenders;
                        senders.beaconQueue.enqueue(new BeaconRequest(url, senders.client));
                        continue;
                    }

                    // The URL set for a milestone is created on its first non-repeatable use.
                    if (!this.firedBeacons.containsKey(type)) {
                        this.firedBeacons.put(type, new HashSet<>());
                    }

                    // Set.add returns false for a URL already recorded, so a second ERROR or CLOSE
                    // call, or a URL listed twice, queues nothing more.
                    if (this.firedBeacons.get(type).add(url)) {
                        EventSenders senders = this.environment.eventSenders;
                        senders.beaconQueue.enqueue(new BeaconRequest(url, senders.client));
                    }
                }
            }
        }
    }

    /**
     * Needs a loaded session, because it reads the session's fields directly. It combines that
     * session with the current settings, maxProgress and the full-screen mode.
     */
    public final AdEvent createEvent(EventKind type, long position) {
        PlaybackMode playbackMode = this.fullscreenHost != null ? PlaybackMode.FULL_SCREEN : PlaybackMode.NORMAL;
        PlaybackSession actualAd = this.adData.get();
        Settings settings = this.settingsStore.getSettings();
        double progress = this.maxProgress;
        AdResponse info = actualAd.descriptor;
        TrackHolder request = actualAd.slotRequest;
        Creative creative = actualAd.creative;
        boolean cached = actualAd.preloaded;
        long loadTimestamp;
        // startTime is read under the session's monitor, so a long written under that monitor is
        // seen whole.
        synchronized(actualAd) {
            loadTimestamp = actualAd.startTime;
        }

        return new AdEvent(info, request, type, playbackMode, settings, creative, cached, position, loadTimestamp, progress);
    }

    /**
     * The event is only queued here; the queue and its client do the sending.
     */
    public final void sendEvent(AdEvent event) {
        EventSenders eventSender = this.environment.eventSenders;
        eventSender.eventQueue.enqueue(new EventRequest(event, eventSender.statsConfig, eventSender.client));
    }

    /**
     * Only the first failure counts: once the state is ERROR, later calls return at once and
     * report nothing. This variant passes the playback position and reports a playback error to
     * the listener.
     */
    public void failWithErrorCode(ErrorInfo error, int position) {
        synchronized(this.stateLock) {
            if (this.state == LoadState.ERROR) {
                return;
            }

            this.state = LoadState.ERROR;
        }

        PlaybackSession ad = this.adData.get();
        // The session may still be null here, so the report can describe a failure that happened
        // before any ad loaded.
        AdError adError = new AdError(ad, this.adSlot, error, this.settingsStore.getSettings(), position);
        EventSenders eventSender = this.environment.eventSenders;
        eventSender.eventQueue.enqueue(new ErrorRequest(adError, eventSender.statsConfig, eventSender.client, eventSender.errorConfig));
        this.fireEventBeacons(Milestone.ERROR);
        FiveAdHolder dispatcher = this.eventDispatcher;
        AdErrorType errorType = error.getRootErrorCode();
        dispatcher.handler.post(new PlaybackErrorNotifier(dispatcher, errorType));
        // View cleanup is posted to the main thread because the failure can be reported from
        // loader or timer threads; fullscreenHost is cleared there too.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AdController.this.fullscreenHost != null) {
                    AdController.this.fullscreenHost.release();
                    AdController.this.fullscreenHost = null;
                }

                AdController.this.releaseAdView();
            }
        });
    }

    /**
     * Same steps as failWithErrorCode, but with position 0 and a load-error notification, for
     * failures before or during loading.
     */
    public final void failWithError(ErrorInfo error) {
        synchronized(this.stateLock) {
            if (this.state == LoadState.ERROR) {
                return;
            }

            this.state = LoadState.ERROR;
        }

        PlaybackSession ad = this.adData.get();
        AdError adError = new AdError(ad, this.adSlot, error, this.settingsStore.getSettings(), 0L);
        EventSenders eventSender = this.environment.eventSenders;
        eventSender.eventQueue.enqueue(new ErrorRequest(adError, eventSender.statsConfig, eventSender.client, eventSender.errorConfig));
        this.fireEventBeacons(Milestone.ERROR);
        FiveAdHolder dispatcher = this.eventDispatcher;
        AdErrorType errorType = error.getRootErrorCode();
        dispatcher.handler.post(new LoadErrorNotifier(dispatcher, errorType));
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AdController.this.fullscreenHost != null) {
                    AdController.this.fullscreenHost.release();
                    AdController.this.fullscreenHost = null;
                }

                AdController.this.releaseAdView();
            }
        });
    }

    /**
     * Looks first at the full-screen host's activity, then at the context if it is an Activity,
     * and only then at framework internals.
     */
    public final ReadResult<Activity> findActivity() {
        if (this.fullscreenHost != null) {
            return ReadResult.success(this.fullscreenHost.activity);
        } else if (this.context instanceof Activity) {
            return ReadResult.success((Activity)this.context);
        } else {
            // Falls back to the first activity that the framework's ActivityThread reports as not paused.
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);
                // Reflective access to framework fields can throw, and any exception is turned
                // into a failure by the catch below.
                Iterator activityRecords = ((Map)activitiesField.get(activityThread)).values().iterator();

                Object activityRecord;
                Class activityRecordClass;
                Field pausedField;
                // Skips records whose paused flag is set. If every record is paused, or there are
                // none, a failure without an exception is returned.
                do {
                    if (!activityRecords.hasNext()) {
                        return ReadResult.failure(new ErrorInfo(ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITHOUT_EXCEPTION));
                    }

                    activityRecord = activityRecords.next();
                    activityRecordClass = activityRecord.getClass();
                    pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                } while(pausedField.getBoolean(activityRecord));

                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity)activityField.get(activityRecord);
                return ReadResult.success(activity);
            } catch (Exception exception) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITH_EXCEPTION, exception));
            }
        }
    }

    /**
     * Only the enabled mode changes; consent, slot mode and metadata are carried over into the new
     * Settings.
     */
    public void setSoundEnabled(boolean enabled) {
        SettingsStore store = this.settingsStore;
        Settings updated;
        List<SettingsListener> listeners;
        synchronized(store.lock) {
            Settings current = store.settings;
            FlagState mode = enabled ? FlagState.ENABLED : FlagState.DISABLED;
            updated = store.settings = new Settings(mode, current.consentState, current.slotMode, current.metadata);
            // The listeners are copied under the lock and called outside it, so a listener can
            // read the store without waiting on a lock this thread holds.
            listeners = store.listeners.snapshot();
        }

        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged(updated);
        }
    }

    public boolean isSoundEnabled() {
        return this.settingsStore.getSettings().isEnabled();
    }

    public void onAttached() {
        AttachTracker tracker = this.environment.attachTracker;
        synchronized(tracker.lock) {
            // The contains check keeps a repeated onAttached from registering twice. The weak
            // reference does not keep the controller reachable.
            if (!tracker.listeners.snapshot().contains(this)) {
                tracker.listeners.references.add(new WeakReference<>(this));
                // The shared timer starts with the first registration and uses the period for both
                // the first delay and the repeat, so a period of 1000 gives ticks at 1 s, 2 s and
                // so on.
                if (tracker.timer == null) {
                    Timer timer = tracker.timer = new Timer();
                    TickTask task = new TickTask(tracker);
                    long period = tracker.period;
                    timer.schedule(task, period, period);
                }
            }
        }

        CacheMode mediaConfig = this.environment.cacheStore.getState().mode;
        // A READY event is sent only when the media config exists and enables it, and only once
        // the ad is loaded, because createEvent needs adData.
        if (mediaConfig != null && mediaConfig.readyEventEnabled && this.adData.get() != null) {
            this.sendEvent(this.createEvent(EventKind.READY, 0L));
        }

        PlaybackSession ad = this.adData.get();
        if (ad == null) {
            return;
        }

        VerifiedResource verification = ad.verification;
        if (verification != null) {
            // Tells verification the ad is loaded. A failed call is logged and nothing else
            // changes.
            ReadResult result = VerifierRules.invoke(VerifierRules.LOADED_METHOD, void.class, verification.events);
            if (!result.success) {
                verification.logger.logMessage(result.error.describe());
            }
        }
    }

    /**
     * Moves NOT_LOADED to LOADING, builds the candidate list from the cached inventory, and
     * resolves the slot's timing config. When eventsConfigExist is true, the result arrives
     * through the loader's main handler or an ad-check thread. When it is false, selection and
     * session preparation run on this thread and the listener is called directly.
     */
    public void loadAd(boolean eventsConfigExist) {
        TrackFormats loadListener = new TrackFormats() {
            public void onLoaded(PlaybackSession ad) {
                // The session is stored first, so that createEvent and the error reports below can
                // read it.
                AdController.this.adData.set(ad);

                AdSurface surface;
                try {
                    surface = AdSurface.create(AdController.this.context, AdController.this.environment, ad, AdController.this, ad.slotRequest.autoPlay);
                } catch (LoadException exception) {
                    // A surface that cannot be built ends the load with the exception's code, and
                    // no tracker or settings change is made.
                    AdController.this.failWithError(new ErrorInfo(exception.code));
                    return;
                }

                AdController.this.viewabilityTracker = new ViewabilityTracker(ad.descriptor, AdController.this.environment.logger, AdController.this);
                SettingsStore store = AdController.this.settingsStore;
                TimingConfig slotConfig = ad.timing;
                Settings updated;
                List<SettingsListener> listeners;
                // The slot's sound mode goes into the settings, and the listeners, this controller
                // among them, are notified. adView is still unset at that point, so the mute is
                // applied to the surface explicitly after it is stored.
                synchronized(store.lock) {
                    Settings current = store.settings;
                    updated = store.settings = new Settings(current.userMode, current.consentState, slotConfig.soundMode, current.metadata);
                    listeners = store.listeners.snapshot();
                }

                for (SettingsListener listener : listeners) {
                    listener.onSettingsChanged(updated);
                }

                AdController.this.adView.set(surface);
                AdController.this.containerHolder = new AdContainerHolder(surface);
                surface.setMuted(!AdController.this.isSoundEnabled());
                if (AdController.this.overlayView != null) {
                    Creative creative = AdResponse.findCreativeByKey(ad.descriptor, ad.slotRequest.slotId);
                    // A missing creative or creative content moves the controller to ERROR before
                    // the surface is prepared.
                    if (creative == null || creative.content == null) {
                        AdController.this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_VARIANT_NOT_FOUND), 0);
                        return;
                    }

                    AdEventHandler callback = new AdEventHandler(AdController.this);
                    AdController.this.overlayView.bind(surface, ad, AdController.this, callback, null);
                    AdController.this.overlayView.setAssetGroup(creative.content);
                    AdController.this.containerHolder.attach(AdController.this.overlayView);
                }

                surface.prepare();
                VerifiedResource verification = ad.verification;
                if (verification != null) {
                    ReadResult registerResult = VerifierRules.invoke(VerifierRules.REGISTER_VIEW_METHOD, void.class, verification.session, surface);
                    // Registration and start failures are reported to the verifier only; the load
                    // continues.
                    if (!registerResult.success) {
                        verification.verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, verification.source, registerResult.error);
                    }

                    ReadResult startResult = VerifierRules.invoke(VerifierRules.START_METHOD, void.class, verification.session);
                    if (!startResult.success) {
                        verification.verifier.reportError(Verifier.ErrorReason.ERROR_DURING_RESOURCE_LOAD, verification.source, startResult.error);
                    }
                }

                synchronized(AdController.this.stateLock) {
                    // The state must still be LOADING. If a failure has already set ERROR,
                    // failWithErrorCode returns at once, and no LOAD event or LOADED notification
                    // is sent.
                    if (AdController.this.state != LoadState.LOADING) {
                        AdController.this.failWithErrorCode(new ErrorInfo(ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_ON_LOAD, "CurrentState: " + AdController.this.state.name()), 0);
                        return;
                    }

                    AdController.this.state = LoadState.LOADED;
                }

                // The LOAD event, the LOADED beacons and the listener notification follow the
                // transition, in that order.
                AdController.this.sendEvent(AdController.this.createEvent(EventKind.LOAD, 0L));
                AdController.this.fireEventBeacons(Milestone.LOADED);
                FiveAdHolder dispatcher = AdController.this.eventDispatcher;
                dispatcher.handler.post(new LoadedNotifier(dispatcher));
            }

            public void onError(ErrorInfo error) {
                // After NO_AD, a config refresh is started once the cached state is older than its
                // ttl. Without a mode the ttl is 1800000 ms, so a cache stamped at 0 is refreshed
                // when now exceeds 1800000.
                if (error.getRootErrorCode() == AdErrorType.NO_AD) {
                    CacheState cacheState = AdController.this.environment.cacheStore.getState();
                    CacheMode mode = cacheState.mode;
                    long ttl = mode != null ? mode.ttl : 1800000L;
                    if (System.currentTimeMillis() > cacheState.timestamp + ttl) {
                        AdController.this.environment.configUpdater.update();
                    }
                }

                AdController.this.failWithError(error);
            }
        };
        synchronized(this.stateLock) {
            if (this.state != LoadState.NOT_LOADED) {
                // A second loadAd, or one called after close, fails with the current state name
                // and leaves the first load in place.
                this.failWithError(new ErrorInfo(ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_LOAD_AD, "CurrentState: " + this.state.name()));
                return;
            }

            this.state = LoadState.LOADING;
        }

        ads.show.AdController loader = this.environment.adLoader;
        TrackHolder slotRequest = this.adSlot;
        Settings settings = this.settingsStore.getSettings();
        SessionFactory repository = loader.sessionFactory;
        AdPlayability limiter = loader.adValidator;
        long currentTimeMillis = System.currentTimeMillis();
        CacheState cacheState = repository.cacheStore.getState();
        SourceType inventory = cacheState.source;
        DeviceInfo deviceInfo = this.environment.deviceInfo;
        ArrayList<CachedAd> candidates = new ArrayList<>();
        // Every ad in the inventory becomes a candidate, even one that cannot play; the
        // playability flag marks it instead.
        for (AdResponse info : inventory.ads) {
            Long lastShown = inventory.entries.get(info.ccId);
            // An ad with no entry counts as never shown, with a last-shown time of 0.
            long lastShownTime = 0L;
            if (lastShown != null) {
                lastShownTime = lastShown;
            }

            String slotId = slotRequest.slotId;
            CcId key = info.ccId;
            Map<String, List<AdScore>> weights = inventory.scores;
            // Without weights for the slot every ad counts once; with weights an ad that is not listed counts zero.
            int weight;
            if (weights != null && weights.get(slotId) != null) {
                weight = 0;
                // For example, a slot list of [A:3, B:0] gives A weight 3, B weight 0, and an
                // unlisted C weight 0.
                for (AdScore slotWeight : inventory.scores.get(slotId)) {
                    if (slotWeight.ccId.equals(key)) {
                        weight = slotWeight.score;
                        break;
                    }
                }
            } else {
                weight = 1;
            }

            ResolvedAd resolved = SourceType.resolve(info, deviceInfo);
            // All candidates are checked against the same currentTimeMillis, so one load sees one
            // consistent time.
            boolean allowed = limiter.canPlay(info, slotRequest.slotId, slotRequest.adFlag, resolved.cacheLevel, currentTimeMillis);
            candidates.add(new CachedAd(resolved, lastShownTime, weight, allowed));
        }

        CacheMode mediaConfig = cacheState.mode;
        ReadResult result;
        if (mediaConfig == null) {
            result = ReadResult.failure(new ErrorInfo(ErrorCode.EMPTY_MEDIA_CONFIG, "media config is empty"));
        } else {
            TimingConfig slotConfig = null;
            // There is no break, so when several configs match both the ad type and the slot id,
            // the last one wins.
            for (TimingConfig candidate : mediaConfig.slots) {
                if (candidate.adTypes.contains(slotRequest.adFlag) && candidate.slotId.equals(slotRequest.slotId)) {
                    slotConfig = candidate;
                }
            }

            if (slotConfig == null) {
                result = ReadResult.failure(new ErrorInfo(ErrorCode.BAD_SLOT_ID, "config for slot id " + slotRequest.slotId + " is not found"));
            } else if (!slotRequest.requiresFeature || slotConfig.supportsFeature) {
                result = ReadResult.success(new SessionConfig(slotRequest, cacheState.mode, slotConfig, cacheState, candidates, repository.readSdkVersion(), settings, currentTimeMillis));
            } else {
                result = ReadResult.failure(new ErrorInfo(ErrorCode.SLOT_FEATURE_UNSUPPORTED));
            }
        }

        if (!result.success) {
            if (eventsConfigExist) {
                // With an events config the error goes through the loader; otherwise onError runs
                // right away on this thread.
                loader.postError(result.error, loadListener);
            } else {
                loadListener.onError(result.error);
            }
        } else {
            if (eventsConfigExist) {
                SessionConfig request = (SessionConfig) result.value;
                CacheMode requestMedia = request.cacheMode;
                String requestSlotId = request.slotRequest.slotId;
                TimingConfig matchedSlot = null;
                // Here the config is matched by slot id alone, and the first match wins.
                for (TimingConfig candidate : requestMedia.slots) {
                    if (candidate.slotId.equals(requestSlotId)) {
                        matchedSlot = candidate;
                        break;
                    }
                }

                if (matchedSlot == null) {
                    ErrorInfo notFound = new ErrorInfo(ErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
                    loader.mainHandler.post(new ErrorCallbackRunnable(loader, loadListener, notFound));
                    return;
                }

                // Slots that need no check are served from the cache, with the result posted to
                // the loader's main handler.
                if (!matchedSlot.needsCheck) {
                    ReadResult cached = loader.adSelector.selectAd(request);
                    if (cached.success) {
                        SessionDescriptor cachedAd = (SessionDescriptor) cached.value;
                        loader.mainHandler.post(new AdLoadRunnable(loader, cachedAd, request, loadListener));
                        return;
                    }

                    loader.postError(cached.error, loadListener);
                    return;
                }

                EventSenders senders = this.environment.eventSenders;
                ShowInformationHandler callback = new ShowInformationHandler(loader, loadListener, request);
                // Slots that need a check run AdCheckTask on a new thread, and
                // ShowInformationHandler receives its result.
                new Thread(new AdCheckTask(senders, request, callback)).start();
                return;
            }

            SessionConfig request = (SessionConfig) result.value;
            ReadResult cached = loader.adSelector.selectAd(request);
            ErrorInfo failure;
            if (cached.success) {
                // The cached descriptor is turned into a playable session; a failure in either
                // selecting or preparing ends in onError.
                ReadResult prepared = loader.sessionFactory.prepareSession((SessionDescriptor) cached.value, request, false);
                if (prepared.success) {
                    loadListener.onLoaded((PlaybackSession) prepared.value);
                    return;
                }

                failure = prepared.error;
            } else {
                failure = cached.error;
            }

            loadListener.onError(failure);
        }
    }

    /** A tracking target was reached: its beacons are fetched. A target the ad does not list has none. */
    @Override
    public void onTrigger(long position, TargetId target) {
        PlaybackSession ad = this.adData.get();
        Target reached = ad == null ? null : ad.descriptor.findTarget(target);
        if (reached == null || reached.urls == null) {
            return;
        }
        EventSenders senders = this.environment.eventSenders;
        // Each URL is queued every time the target is reached; unlike fireEventBeacons, nothing is
        // deduplicated.
        for (String url : reached.urls) {
            senders.beaconQueue.enqueue(new BeaconRequest(url, senders.client));
        }
    }

    /**
     * A tick of the shared timer (on its thread): on the main thread the view re-checks playback
     * and the full-screen layouts take its position.
     */
    @Override
    public void onTick() {
        // The surface is captured once, so the posted runnable works on that surface even if
        // adView is cleared before it runs.
        final AdSurface currentAdView = this.adView.get();
        if (currentAdView != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentAdView.updatePlayback();
                    // Their control bars follow the movie, playing or not.
                    AdViewController host = AdController.this.fullscreenHost;
                    if (host != null) {
                        int position = currentAdView.getCurrentPosition();
                        if (host.inlineView != null) {
                            host.inlineView.updateProgress(position);
                        }
                        if (host.fullscreenView != null) {
                            host.fullscreenView.updateProgress(position);
                        }
                    }
                }
            });
        }
    }

    /** Holds or releases the movie; nothing changes when it already is so. */
    public void setPaused(boolean paused) {
        AdSurface currentAdView = this.adView.get();
        // toggleHold flips the hold, so it is called only when the requested state differs; for
        // example, paused true while isPaused is false toggles once.
        if (currentAdView != null && paused != this.isPaused()) {
            currentAdView.toggleHold();
        }
    }

    public boolean isPaused() {
        AdSurface currentAdView = this.adView.get();
        // False when no surface exists or the surface is not a PlayerCallbacks.
        return currentAdView instanceof PlayerCallbacks && ((PlayerCallbacks) currentAdView).suspended;
    }

    /** The full-screen ad went back to its inline layout: the listener hears of the recovery. */
    public void recover() {
        FiveAdHolder dispatcher = this.eventDispatcher;
        dispatcher.handler.post(new RecoveredTask(dispatcher));
    }

    /** Full screen was closed: the inline movie plays on, or holds. */
    public void onFullScreenClosed(boolean playInline) {
        // playInline true releases the hold, and false keeps or puts the movie on hold.
        this.setPaused(!playInline);
    }
}
