package ad.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
    static final String[] FILES = {"config.json", "reward.ad.json", "view.ad.json", "poster.png"};

    private SdkFixture() {
    }

    /** Starts the stand-in on a free port over a copy of the test folder and points the app and a fresh SDK at it. */
    public static AdServer serve(Application app, File folder) throws IOException {
        for (String name : FILES) {
            copy("adserver/" + name, new File(folder, name));
        }
        copy("media/movie.mp4", new File(folder, "movie.mp4"));
        AdServer server = new AdServer(folder, 0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(AdsConfigurator.SERVER_URL_KEY, server.baseUrl);
        AdEnvironmentFactory.getInstance().environment = null;
        return server;
    }

    static void copy(String resource, File to) throws IOException {
        try (InputStream in = SdkFixture.class.getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, to.toPath());
        }
    }

    /** Waits up to 10 s for the condition, which the SDK's own threads make true. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Whether the ad list is in and every file of its ads is complete in the disk cache. */
    public static boolean cached(AdEnvironment env, int ads) {
        CacheState state = env.cacheStore.getState();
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
        for (TimingConfig candidate : state.mode.slots) {
            timing = candidate.slotId.equals(slot) ? candidate : timing;
        }
        long now = System.currentTimeMillis();
        List<CachedAd> sources = new ArrayList<>();
        for (AdResponse ad : withCachedAds ? state.source.ads : new ArrayList<AdResponse>()) {
            ResolvedAd resolved = SourceType.resolve(ad, env.deviceInfo);
            sources.add(new CachedAd(resolved, 0, 1, env.adLoader.adValidator.canPlay(ad, slot, flag, resolved.cacheLevel, now)));
        }
        return new SessionConfig(env.requestFactory.createSession(slot, flag, false, false), state.mode, timing, state,
                sources, null, null, now);
    }
}
