package ad.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ads.core.AdCache;
import ads.core.AdPlayability;
import ads.core.DeviceInfo;
import ads.core.ErrorHolder;
import ads.core.EventSenders;
import ads.core.FiveAdHolder;
import ads.core.SourceType;
import ads.creative.Creative;
import ads.layout.AdMedia;
import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.model.AdSize;
import ads.model.CacheKey;
import ads.model.CcId;
import ads.model.KeyIndex;
import ads.show.AdSelector;
import adconfig.ActionType;
import adconfig.OrientationSetting;
import adconfig.UnitConfig;
import adconfig.VideoConfig;
import app.adview.factory.CacheHolder;
import app.adview.factory.CacheState;
import app.adview.factory.CacheTrimmer;
import app.cache.config.CacheMode;
import app.cache.config.TimingConfig;
import app.playback.SessionFactory;
import app.playback.SessionLimiter;
import app.verify.Verifier;
import attach.AttachTracker;
import c2.FlagState;
import creative.AssetGroup;
import creative.HitArea;
import creative.ItemType;
import events.EventNotifier;
import requests.EndpointConfig;
import requests.HttpClient;
import requests.RequestQueue;
import settings.Settings;
import settings.SettingsStore;
import storage.DiskStorage;
import storage.KeyFactory;
import storage.StorageRoot;
import tracking.Beacon;
import tracking.ImpressionTracker;
import tracking.Milestone;
import util.ReadResult;

/**
 * The SDK as AdsConfigurator builds it, over a folder: the given ads in the cached state, their
 * movie (the test MP4) complete in the disk cache, one slot config for SLOT, and an HTTP client
 * that records what is sent (beacons as "GET url", events and errors as "POST url body").
 */
public class AdFixture {
    static final String SLOT = "SLOT1";
    static final String STATS = "http://127.0.0.1/stats";
    static final String ERRORS = "http://127.0.0.1/errors";

    final List<String> http = Collections.synchronizedList(new ArrayList<>());
    final CacheHolder cache;
    final CacheTrimmer trimmer;
    final AdStore store;
    final DiskStorage disk;
    final AdEnvironment env;

    AdFixture(Context context, File dir, AdResponse... ads) throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        disk = new DiskStorage(dir);
        byte[] movie;
        try (InputStream in = AdFixture.class.getResourceAsStream("/media/movie.mp4")) {
            movie = in.readAllBytes();
        }
        for (AdResponse ad : ads) {
            disk.write(KeyFactory.toKey(ad.mainResource), movie);
            disk.write(KeyFactory.toKey(ad.mainResource) + StorageRoot.MARKER_SUFFIX, new byte[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(disk.getFile(KeyFactory.toKey(ad.mainResource)).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        StorageRoot root = new StorageRoot(disk, main);
        trimmer = new CacheTrimmer(root);
        TimingConfig slot = new TimingConfig();
        slot.slotId = SLOT;
        slot.adTypes = Arrays.asList(AdFlag.values());
        slot.soundMode = FlagState.ENABLED;
        CacheMode mode = new CacheMode();
        mode.slots = Arrays.asList(slot);
        mode.ttl = 60000;
        cache = new CacheHolder(new CacheState(new SourceType(new ArrayList<>(Arrays.asList(ads)), new HashMap<>(), null), mode,
                System.currentTimeMillis()));
        store = new AdStore(cache, new AdStorageImpl(cache, trimmer), trimmer, null, null, System::currentTimeMillis);
        SessionFactory factory = new SessionFactory(new AdRequestOptions("app-1"), cache, root, new Verifier(null, null, null),
                trimmer, null, null);
        AdPlayability playability = new AdPlayability();
        SessionLimiter limiter = new SessionLimiter();
        ads.show.AdController loader = new ads.show.AdController(factory, playability, limiter, new AdCache(),
                new AdSelector(playability, limiter, new Random(1), new ErrorHolder(null)), new EventNotifier(main),
                new ImpressionTracker(main));
        HttpClient client = new HttpClient() {
            public ReadResult<String> get(String url) {
                http.add("GET " + url);
                return ReadResult.success("");
            }

            public ReadResult<String> post(String url, String body) {
                http.add("POST " + url + " " + body);
                return ReadResult.success("");
            }
        };
        EventSenders senders = new EventSenders(new RequestQueue(Runnable::run), new RequestQueue(Runnable::run), client,
                new EndpointConfig(STATS), new EndpointConfig(ERRORS));
        env = new AdEnvironment(cache, null, client, new DebugLogger(), new DeviceInfo(context), null, null, factory, loader, senders,
                new AttachTracker(50), () -> http.add("update"), new AdLookup(store), new AtomicBoolean(true),
                new SettingsStore(new Settings(FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, null)));
        AdEnvironmentFactory.getInstance().environment = env;
    }

    /**
     * A 2 s movie ad for SLOT with a beacon per milestone ("https://127.0.0.1/b/" + name), texts, a
     * click URL, an overlay whose hit area i + 1 (of 7) is an ItemType of that ordinal, and a
     * display config that plays it inline in the full-screen dialog.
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
        b.mainResource = new CacheKey("https://127.0.0.1/" + adId + ".mp4", "video/mp4", 160, 120);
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
        c.creativeId = 0;
        c.index = 0;
        c.primaryUrl = "u1";
        c.secondaryUrl = "u2";
        List<HitArea> areas = new ArrayList<>();
        for (ItemType type : ItemType.values()) {
            areas.add(new HitArea(type, 0, 0, 1, 160, 120, null, type.ordinal() == 7 ? "https://127.0.0.1/open" : null));
        }
        c.content = new AssetGroup(160, 120, new ArrayList<>(), areas);
        c.video = new AdMedia();
        c.video.backgroundColor = "#000000";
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
        b.creatives.add(c);
        b.idMappings.add(new KeyIndex(SLOT, 0));
        return b;
    }

    /** A listener of that type recording each call as its name without "onFiveAd", then the error type if any. */
    static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName().replace("onFiveAd", "") + (args.length > 1 ? " " + args[1] : ""));
            return null;
        }));
    }

    /** Listeners of both kinds on the holder, recording into calls. */
    static FiveAdHolder listen(FiveAdHolder holder, List<String> calls) {
        holder.loaderRef.set(recorder(AdLoadListener.class, calls));
        holder.listenerRef.set(recorder(AdViewEventListener.class, calls));
        return holder;
    }

    /** Runs the main looper for ms of its clock, in steps as the movie's timers need. */
    static void idle(int ms) {
        for (int t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Shows the activity's window (Robolectric leaves it hidden from its views) and hands the movie
     * view its surface: a loaded ad in that window starts playing.
     */
    static void play(Activity activity, AdController controller) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
        find(controller.adView.get()).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        idle(300);
    }

    static TextureView find(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof TextureView ? (TextureView) view : null;
    }

    /** The kinds of the stats events posted so far, in order. */
    List<String> events() {
        List<String> kinds = new ArrayList<>();
        for (String line : new ArrayList<>(http)) {
            if (line.startsWith("POST " + STATS)) {
                kinds.add(line.replaceAll(".*\"kind\":\"(\\w+)\".*", "$1"));
            }
        }
        return kinds;
    }
}
