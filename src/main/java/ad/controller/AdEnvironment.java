package ad.controller;

import java.util.concurrent.atomic.AtomicBoolean;

import ads.core.DeviceInfo;
import ads.core.EventSenders;
import app.adview.factory.CacheHolder;
import app.playback.SessionFactory;
import attach.AttachTracker;
import media.download.LoaderHost;
import requests.HttpClient;
import requests.JsonSerializer;
import settings.Settings;
import settings.SettingsStore;

/**
 * The objects the SDK shares, built once when it is configured.
 */
public class AdEnvironment {
    public final CacheHolder cacheStore;
    public final JsonSerializer serializer;
    public final HttpClient httpClient;
    public final DebugLogger logger;
    public final DeviceInfo deviceInfo;
    /** The looper of the partial-cache player. */
    public final LooperProvider looperProvider;
    /** The download thread the partial-cache player's loader uses. */
    public final LoaderHost loaderHost;
    /** Makes each slot's load request and prepares its playback sessions. */
    public final SessionFactory requestFactory;
    /** Picks the cached ad for a load and delivers it. */
    public final ads.show.AdController adLoader;
    public final EventSenders eventSenders;
    /** The shared timer of the attached ads. */
    public final AttachTracker attachTracker;
    /**
     * Each call queues a new AdLoadTask on the single ad-load thread, so fetches run one after
     * another, never side by side.
     */
    public final ConfigUpdater configUpdater;
    /** Removes the ads whose cached file turned out bad. */
    public final AdLookup lookup;
    /** Whether the user consented; a click tells the listener only then. */
    public final AtomicBoolean gdprConsent;
    /** The SDK-wide settings every new slot starts with. */
    public final SettingsStore settingsStore;

    /**
     * Every field is set once here and never reassigned, so the environment can be shared across
     * threads after configure publishes it.
     */
    public AdEnvironment(CacheHolder cacheStore, JsonSerializer serializer, HttpClient httpClient, DebugLogger logger,
                         DeviceInfo deviceInfo, LooperProvider looperProvider, LoaderHost loaderHost, SessionFactory requestFactory,
                         ads.show.AdController adLoader, EventSenders eventSenders, AttachTracker attachTracker,
                         ConfigUpdater configUpdater, AdLookup lookup, AtomicBoolean gdprConsent, SettingsStore settingsStore) {
        this.cacheStore = cacheStore;
        this.serializer = serializer;
        this.httpClient = httpClient;
        this.logger = logger;
        this.deviceInfo = deviceInfo;
        this.looperProvider = looperProvider;
        this.loaderHost = loaderHost;
        this.requestFactory = requestFactory;
        this.adLoader = adLoader;
        this.eventSenders = eventSenders;
        this.attachTracker = attachTracker;
        this.configUpdater = configUpdater;
        this.lookup = lookup;
        this.gdprConsent = gdprConsent;
        this.settingsStore = settingsStore;
    }

    /** The settings a new slot starts with: the SDK-wide ones as they are now. */
    public Settings currentSettings() {
        // Read on each call, so a slot made after a settings change starts with the changed
        // values.
        return settingsStore.getSettings();
    }
}
