/*
 * Builds the ad SDK's shared objects once and starts its first ad-list fetch. configure locks the
 * AdEnvironmentFactory singleton, so concurrent or repeated calls build nothing once an
 * environment exists. The server URL read from the manifest is the base for the "/ads", "/event"
 * and "/error" endpoints. Work is spread over named daemon threads for disk, player, downloads,
 * beacons, events and ad loads. The load thread is the one serial executor that both the first
 * fetch and every later ConfigUpdater call run on.
 */
package ad.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.core.AdCache;
import ads.core.AdEventSink;
import ads.core.AdPlayability;
import ads.core.AdRequestConfig;
import ads.core.DeviceInfo;
import ads.core.ErrorHolder;
import ads.core.EventSenders;
import ads.core.SourceType;
import ads.show.AdSelector;
import ads.time.Clock;
import ads.tracking.Tracker;
import ads.util.SdkConstants;
import app.adview.factory.CacheHolder;
import app.adview.factory.CacheState;
import app.adview.factory.CacheTrimmer;
import app.metadata.NetworkEvaluator;
import app.playback.SessionFactory;
import app.playback.SessionLimiter;
import app.util.result.ResultFactory;
import app.verify.Verifier;
import attach.AttachTracker;
import c2.FlagState;
import events.EventNotifier;
import media.download.LoaderHost;
import requests.EndpointConfig;
import requests.HttpClient;
import requests.MapJsonSerializer;
import requests.RequestQueue;
import requests.UrlConnectionHttpClient;
import settings.Settings;
import settings.SettingsStore;
import storage.DiskStorage;
import storage.StorageRoot;
import task.TaskExecutor;
import tracking.ImpressionTracker;
import tracking.TrackingEvents;

/**
 * The start of the ad SDK. The first configure call builds the SDK's environment once, keeps it in
 * AdEnvironmentFactory and starts the first fetch of the ad list; later calls change nothing. The
 * ad server's base URL is the application's meta-data entry {@link #SERVER_URL_KEY}.
 */
public class AdsConfigurator {
    /** The manifest meta-data entry holding the ad server's base URL. */
    public static final String SERVER_URL_KEY = "app.security.ad_server_url";
    /**
     * Passed to the HTTP client used by every request the SDK makes.
     */
    static final int TIMEOUT_MS = 10000;
    /**
     * Passed to AttachTracker, the shared timer of the attached ads.
     */
    static final long TICK_MS = 100;

    /** The ad server's base URL, read at configure time (CrashReporter posts its logs there). */
    public static volatile String serverUrl;

    public static void configure(Context context, AdRequestOptions options) {
        AdEnvironmentFactory factory = AdEnvironmentFactory.getInstance();
        // The check and the build share one lock, so two threads calling at once cannot both build
        // an environment; the loser returns at the check.
        synchronized (factory) {
            if (factory.environment != null) {
                return;
            }
            Context app = context.getApplicationContext();
            // Throws IllegalStateException when the meta-data entry is missing, before any thread
            // or state is created.
            String server = readServerUrl(app);
            serverUrl = server;
            HttpClient client = new UrlConnectionHttpClient(TIMEOUT_MS);
            DebugLogger logger = new DebugLogger();
            Handler main = new Handler(Looper.getMainLooper());

            StorageRoot root = new StorageRoot(new DiskStorage(new File(app.getCacheDir(), "ads")), new Handler(thread("ad-disk")));
            CacheTrimmer trimmer = new CacheTrimmer(root);
            // The cache starts empty, with a null mode and timestamp 0; AdLoadTask.restore only
            // puts back a stored list while the mode is still null.
            CacheHolder cache = new CacheHolder(new CacheState(new SourceType(new ArrayList<>(), new HashMap<>(), new HashMap<>()), null, 0));
            SessionFactory sessions = new SessionFactory(options, cache, root, new Verifier(null, null, logger), trimmer,
                    new ResultFactory(), new NetworkEvaluator());
            AdPlayability playability = new AdPlayability();
            SessionLimiter limiter = new SessionLimiter();
            ErrorHolder errors = new ErrorHolder(logger);
            ads.show.AdController adLoader = new ads.show.AdController(sessions, playability, limiter, new AdCache(),
                    new AdSelector(playability, limiter, new Random(), errors), new EventNotifier(main), new ImpressionTracker(main));
            EventSenders senders = new EventSenders(new RequestQueue(serial("ad-beacons")), new RequestQueue(serial("ad-events")), client,
                    new EndpointConfig(server + "/event"), new EndpointConfig(server + "/error"));
            AdStore store = new AdStore(cache, new AdStorageImpl(cache, trimmer), trimmer, new Tracker(), new Clock(), System::currentTimeMillis);
            Looper playerLooper = thread("ad-player");
            LoaderHost loaderHost = new LoaderHost(new Handler(thread("ad-download")));
            File configDir = new File(app.getFilesDir(), "adcfg");
            // Created up front because listConfigFiles returns no files for a folder it cannot
            // read, so a missing folder would only hide stored lists.
            configDir.mkdirs();
            AdRequestConfig requestConfig = new AdRequestConfig(server + "/ads", client, loaderHost, new AdConfigStore(configDir));
            Executor loads = serial("ad-load");
            // Both the starter and the updater queue on this one executor, so no two fetches ever
            // run at the same time.
            TaskExecutor executor = loads::execute;
            AdEventSink sink = new AdEventSink();
            TrackingEvents events = new TrackingEvents();
            AdLoadStarter starter = new AdLoadStarter(sessions, sink, requestConfig, store, executor, events, errors, logger);
            // Each call queues a new AdLoadTask; the tasks share the store, error holder and
            // starter and run in call order.
            ConfigUpdater updater = () -> executor.execute(new AdLoadTask(sessions, sink, requestConfig, store, events, errors, logger, starter));
            SettingsStore settings = new SettingsStore(new Settings(options.getFlagState(), FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, null));

            // The volatile field is set inside the lock before the first fetch starts; consent
            // starts false.
            factory.environment = new AdEnvironment(cache, new MapJsonSerializer(), client, logger, new DeviceInfo(app),
                    () -> playerLooper, loaderHost, sessions, adLoader, senders, new AttachTracker(TICK_MS), updater,
                    new AdLookup(store), new AtomicBoolean(false), settings);
            // Runs last, after the environment is stored, still inside the lock.
            starter.start();
        }
    }

    /** The SDK version, "major.minor.micro". */
    public static String getSdkVersion() {
        return SdkConstants.sdkVersion;
    }

    /** The base URL from the manifest, without a trailing slash. */
    static String readServerUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String url = metaData == null ? null : metaData.getString(SERVER_URL_KEY);
            if (url == null) {
                throw new IllegalStateException("no meta-data " + SERVER_URL_KEY + " in the manifest");
            }
            // Drops one trailing slash, so a base ending in "/" plus "/ads" gives a single slash;
            // a base ending in "//" still keeps one slash.
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; this case is still turned into the
            // same unchecked error as missing meta-data.
            throw new IllegalStateException(e);
        }
    }

    static Looper thread(String name) {
        HandlerThread thread = new HandlerThread(name);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler built
        // from it can be used at once.
        return thread.getLooper();
    }

    static Executor serial(String name) {
        // A single-thread executor runs its tasks one at a time, in the order they were submitted,
        // on one named daemon thread.
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
