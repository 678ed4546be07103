package ad.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import ads.core.CachedAd;
import ads.core.ResolvedAd;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.CacheKey;
import app.adview.factory.CacheState;
import app.cache.config.TimingConfig;
import app.playback.SessionConfig;

/**
 * The stand-in ad server over a copy of the test folder (src/test/resources/adserver and the test
 * movie), the app's manifest setting pointed at it, and helpers to wait for the SDK's threads.
 */
public final class SdkFixture {
    /**
     * Each of these is copied from the adserver/ resources into the folder the server reads.
     */
    static final String[] FILES = {"config.json", "reward.ad.json", "view.ad.json", "poster.png"};

    private SdkFixture() {
    }

    /** Starts the stand-in on a free port over a copy of the test folder and points the app and a fresh SDK at it. */
    public static AdServer serve(Application app, File folder) throws IOException {
        for (String name : FILES) {
            copy("adserver/" + name, new File(folder, name));
        }
        copy("media/movie.mp4", new File(folder, "movie.mp4"));
        // Port 0 makes the server pick a free port. Its URL is then written into the app's
        // meta-data.
        AdServer server = new AdServer(folder, 0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(AdsConfigurator.SERVER_URL_KEY, server.baseUrl);
        // Clearing the environment makes the next SDK use build a new one that reads the new
        // server URL.
        AdEnvironmentFactory.getInstance().environment = null;
        return server;
    }

    static void copy(String resource, File to) throws IOException {
        try (InputStream in = SdkFixture.class.getClassLoader().getResourceAsStream(resource)) {
            // Files.copy fails if the target already exists, so each serve needs an empty folder.
            // A resource that is not on the classpath gives a null stream, which also fails.
            Files.copy(in, to.toPath());
        }
    }

    /** Waits up to 10 s for the condition, which the SDK's threads and the main looper make true. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. The main looper runs each round, so callbacks
        // that other threads post to it also run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the last round, so a late success still counts.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Robolectric's MediaPlayer plays only the files it is told of: each ad's movie, as the disk
     * cache holds it, lasts 2 s.
     */
    public static void registerMovies(AdEnvironment env) {
        for (AdResponse ad : env.cacheStore.getState().source.ads) {
            String path = env.requestFactory.storage.entryFor(ad.mainResource).getAbsolutePath();
            // The player reports 2000 ms for the file with no preparation delay. Each path must
            // match the one the player is later given.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /** Whether the ad list is in and every file of its ads is complete in the disk cache. */
    public static boolean cached(AdEnvironment env, int ads) {
        CacheState state = env.cacheStore.getState();
        // A list of another size is not the one waited for, even if all its files are complete.
        if (state.source.ads.size() != ads) {
            return false;
        }
        for (AdResponse ad : state.source.ads) {
            for (CacheKey key : ad.resources) {
                if (!env.requestFactory.storage.entryFor(key).isActive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A load request for the slot as the ad controller builds it: the cached ads, or none. */
    static SessionConfig request(AdEnvironment env, String slot, AdFlag flag, boolean withCachedAds) {
        CacheState state = env.cacheStore.getState();
        TimingConfig timing = new TimingConfig();
        // The last config with the slot's id wins. With none, the default TimingConfig is used.
        for (TimingConfig candidate : state.mode.slots) {
            timing = candidate.slotId.equals(slot) ? candidate : timing;
        }
        long now = System.currentTimeMillis();
        List<CachedAd> sources = new ArrayList<>();
        // Without cached ads the request goes out with an empty source list.
        for (AdResponse ad : withCachedAds ? state.source.ads : new ArrayList<AdResponse>()) {
            ResolvedAd resolved = SourceType.resolve(ad, env.deviceInfo);
            sources.add(new CachedAd(resolved, 0, 1, env.adLoader.adValidator.canPlay(ad, slot, flag, resolved.cacheLevel, now)));
        }
        return new SessionConfig(env.requestFactory.createSession(slot, flag, false, false), state.mode, timing, state,
                sources, null, null, now);
    }

    /** A listener of that type adding each call to calls as "name Method [error type]" (Method without "onFiveAd"). */
    public static <T> T listener(Class<T> type, String name, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Only the second argument, if there is one, is recorded. onFiveAdLoad from the
            // "reward" listener becomes "reward Load".
            calls.add(name + " " + method.getName().replace("onFiveAd", "") + (args.length > 1 ? " " + args[1] : ""));
            return null;
        }));
    }

    /** Runs the main looper for ms of its clock, in the steps the movie's timers need. */
    public static void idle(int ms) {
        // Steps of 100 ms, rounded up: 150 runs 200 ms, and 0 runs nothing.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Robolectric keeps a window hidden from its views and gives a TextureView no surface: shows the
     * window and hands each movie view in it a surface, so a loaded ad there starts playing.
     */
    public static void play(View decor) {
        // Marks the window's root as visible to the app, so its views count as shown.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        surfaces(decor);
        // Gives the surface callbacks 300 ms of looper time to start the movie.
        idle(300);
    }

    /**
     * Each TextureView gets one surface only. Weak keys let views of finished tests go.
     */
    static final Set<View> HANDED = Collections.newSetFromMap(new WeakHashMap<>());

    static void surfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null && HANDED.add(view)) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        }
        // Walks the whole tree, because the movie view may be nested at any depth.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
