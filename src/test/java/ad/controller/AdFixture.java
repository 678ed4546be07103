package ad.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import adconfig.*;
import ads.core.*;
import ads.creative.Creative;
import ads.layout.AdMedia;
import ads.model.*;
import ads.model.AdResponse;
import ads.show.AdSelector;
import app.adview.factory.*;
import app.cache.config.*;
import app.playback.*;
import app.verify.Verifier;
import attach.AttachTracker;
import c2.FlagState;
import creative.*;
import events.EventNotifier;
import media.player.MediaPlayerWrapper;
import requests.*;
import settings.*;
import storage.*;
import tracking.*;
import util.ReadResult;

/**
 * The SDK as AdsConfigurator builds it, over a folder: the ads in the cached state with their movie
 * (the test MP4) complete on disk, a config for SLOT, endpoints under a server URL with a path
 * (http://127.0.0.1/sdk), and an HTTP client that records what is sent ("GET url", "POST url body")
 * and answers a POST from replies.
 */
public class AdFixture {
    static final String SLOT = "SLOT1";
    static final String STATS = "http://127.0.0.1/sdk/event";
    static final String ERRORS = "http://127.0.0.1/sdk/error";

    final List<String> http = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> replies = new HashMap<>();
    final TimingConfig slot = new TimingConfig();
    final CacheHolder cache;
    final AdStore store;
    final DiskStorage disk;
    final AdEnvironment env;

    AdFixture(Context context, File dir, AdResponse... ads) throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        disk = new DiskStorage(dir);
        byte[] movie = AdFixture.class.getResourceAsStream("/media/movie.mp4").readAllBytes();
        for (AdResponse ad : ads) {
            String key = KeyFactory.toKey(ad.mainResource);
            disk.write(key, movie);
            // Writes the empty marker beside the movie so the entry is on disk in full, as the
            // cached state given below expects.
            disk.write(key + StorageRoot.MARKER_SUFFIX, new byte[0]);
            // Robolectric's player prepares only data sources registered here; the info gives the
            // 2000 ms duration the ad declares and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(disk.getFile(key).getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        StorageRoot root = new StorageRoot(disk, main);
        CacheTrimmer trimmer = new CacheTrimmer(root);
        slot.slotId = SLOT;
        slot.adTypes = Arrays.asList(AdFlag.values());
        slot.soundMode = FlagState.ENABLED;
        CacheMode mode = new CacheMode();
        mode.slots = Arrays.asList(slot);
        mode.ttl = 60000;
        cache = new CacheHolder(new CacheState(new SourceType(Arrays.asList(ads), new HashMap<>(), null), mode, System.currentTimeMillis()));
        store = new AdStore(cache, new AdStorageImpl(cache, trimmer), trimmer, null, null, System::currentTimeMillis);
        SessionFactory factory = new SessionFactory(new AdRequestOptions("app-1"), cache, root, new Verifier(null, null, null), trimmer,
                null, null);
        AdPlayability playability = new AdPlayability();
        SessionLimiter limiter = new SessionLimiter();
        // Seeded so the selector's random choice repeats from run to run.
        ads.show.AdController loader = new ads.show.AdController(factory, playability, limiter, new AdCache(),
                new AdSelector(playability, limiter, new Random(1), new ErrorHolder(null)), new EventNotifier(main), new ImpressionTracker(main));
        HttpClient client = new HttpClient() {
            public ReadResult<String> get(String url) {
                http.add("GET " + url);
                return ReadResult.success("");
            }

            public ReadResult<String> post(String url, String body) {
                http.add("POST " + url + " " + body);
                return ReadResult.success(replies.getOrDefault(url, ""));
            }
        };
        // With Runnable::run both queues send on the calling thread, so a request is in http as
        // soon as the send returns.
        EventSenders senders = new EventSenders(new RequestQueue(Runnable::run), new RequestQueue(Runnable::run), client,
                new EndpointConfig(STATS), new EndpointConfig(ERRORS));
        env = new AdEnvironment(cache, new MapJsonSerializer(), client, new DebugLogger(), new DeviceInfo(context), null, null, factory, loader, senders,
                new AttachTracker(50), () -> http.add("update"), new AdLookup(store), new AtomicBoolean(true),
                new SettingsStore(new Settings(FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, null)));
        // Installs this environment in the singleton, replacing any earlier fixture's, so wrappers
        // built later use it.
        AdEnvironmentFactory.getInstance().environment = env;
    }

    /**
     * A 2 s 160x120 movie ad for SLOT: a beacon per milestone (".../b/" + name), texts, a click URL,
     * an overlay whose hit area i has the ItemType of ordinal i, and a display config that plays it
     * in the full-screen dialog.
     */
    static AdResponseBuilder ad(String adId, int creativeId) {
        AdResponseBuilder b = new AdResponseBuilder();
        b.adId = adId;
        b.networkName = "net-" + adId;
        b.timestampMs = 0L;
        b.ccId = new CcId(1, 1, creativeId);
        b.delayMs = Long.MAX_VALUE;
        b.size = new AdSize(160, 120);
        b.priority = 1;
        // The URL holds the ad id, so each ad gets its own key and movie file.
        b.mainResource = CacheKey.ofUrl("https://127.0.0.1/" + adId + ".mp4");
        b.durationMs = 2000;
        b.clickUrl = "https://127.0.0.1/click/" + adId;
        b.headline = "Title " + adId;
        b.brandName = "Brand";
        b.callToAction = "Install";
        b.body = "Body";
        b.beacons = new ArrayList<>();
        for (Milestone m : Milestone.values()) {
            Beacon beacon = new Beacon();
            beacon.event = m;
            beacon.url = "https://127.0.0.1/b/" + m;
            b.beacons.add(beacon);
        }
        Creative c = new Creative();
        c.index = 0;
        c.primaryUrl = "u1";
        c.secondaryUrl = "u2";
        List<HitArea> areas = new ArrayList<>();
        for (ItemType type : ItemType.values()) {
            // One full-frame hit area per ItemType, in ordinal order, so area i has the type of
            // ordinal i.
            areas.add(new HitArea(type, 0, 0, 1, 160, 120, null, null));
        }
        c.content = new AssetGroup(160, 120, new ArrayList<>(), areas);
        c.video = new AdMedia();
        c.video.playback = new AdMedia.Playback();
        c.video.playback.mode = AdMedia.Mode.NONE;
        c.video.inline = new AdMedia.Inline();
        c.video.inline.type = AdMedia.DisplayType.BANNER;
        c.video.inline.banner = new UnitConfig();
        c.video.inline.banner.orientationSetting = OrientationSetting.FOLLOW_ROTATION;
        c.video.inline.banner.skipEnabled = false;
        c.video.inline.banner.actionType = ActionType.NONE;
        c.video.fullScreen = new AdMedia.FullScreen();
        c.video.fullScreen.type = AdMedia.DisplayType.HTML;
        c.video.fullScreen.html = new VideoConfig();
        c.video.fullScreen.html.orientationSetting = OrientationSetting.FOLLOW_ROTATION;
        c.video.fullScreen.html.skipEnabled = false;
        // The portrait frame is the inline content itself, so both modes have the same hit areas.
        c.video.fullScreen.html.portraitFrame = c.content;
        b.creatives.add(c);
        b.idMappings.add(new KeyIndex(SLOT, 0));
        return b;
    }

    /** A listener recording each call as its name without "onFiveAd", and the error type if any. */
    static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // The name loses "onFiveAd" and gains the second argument when there is one; returning
            // null fits only void methods.
            calls.add(method.getName().replace("onFiveAd", "") + (args.length > 1 ? " " + args[1] : ""));
            return null;
        }));
    }

    static FiveAdHolder listen(List<String> calls) {
        FiveAdHolder holder = new FiveAdHolder(null);
        // Both listeners write to one list, so the order across load and view events can be
        // checked.
        holder.loaderRef.set(recorder(AdLoadListener.class, calls));
        holder.listenerRef.set(recorder(AdViewEventListener.class, calls));
        return holder;
    }

    /** Runs the main looper for ms of its clock, in the steps the movie's timers need. */
    static void idle(int ms) {
        // Steps of 100 ms from 0 through ms inclusive, so idle(0) still advances one step and
        // idle(2500) advances 26 steps, 2600 ms of looper time.
        for (int t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Shows the window (Robolectric hides it from its views) and gives the movie view a surface: the ad plays. */
    static void play(Window window, AdController controller) {
        ReflectionHelpers.callInstanceMethod(window.getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
        PlayerCallbacks movie = (PlayerCallbacks) controller.adView.get();
        ((MediaPlayerWrapper) movie.player).surfaceView.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        // Four looper steps, 400 ms, for the prepared player to start.
        idle(300);
    }

    /** Waits, running the main looper, until another thread (a click-through, a show check) is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 500 rounds of a 10 ms sleep plus a 100 ms looper step; the
        // caller's assertions then report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** The value of key in each JSON body posted to url, in order; with url "GET", the last path segment of each beacon fetched. */
    List<String> sent(String url, String key) {
        List<String> values = new ArrayList<>();
        // Copies the list under its own lock before iterating, since other threads may add to it
        // meanwhile.
        for (String line : new ArrayList<>(http)) {
            if (line.startsWith("POST " + url)) {
                // Only word-character values are captured; a line without the key is added whole,
                // unchanged.
                values.add(line.replaceAll(".*\"" + key + "\":\"(\\w+)\".*", "$1"));
            } else if (url.equals("GET") && line.startsWith(url)) {
                // A beacon fetched as ".../b/" + milestone gives the milestone's name.
                values.add(line.substring(line.lastIndexOf('/') + 1));
            }
        }
        return values;
    }

    List<String> events() {
        return sent(STATS, "kind");
    }

    List<String> beacons() {
        return sent("GET", null);
    }
}
