package app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ad.controller.AdConfig;
import ad.controller.AdEnvironment;
import ad.controller.AdEnvironmentFactory;
import ad.controller.AdLoadListener;
import ad.controller.AdViewEventListener;
import ad.controller.BannerAdLoader;
import ad.controller.LoadState;
import ad.controller.NativeAdWrapper;
import ad.controller.RewardAdWrapper;
import ad.controller.SdkFixture;
import adserver.AdServer;
import ads.core.FiveAdHolder;

/**
 * The SDK's three public formats as an app uses them, against the stand-in ad server over
 * src/test/resources/adserver: {@code mvn -q test -Dtest=AdFormatsExample -Dsurefire.failIfNoSpecifiedTests=false}.
 * SdkFixture.play stands for what Robolectric lacks: a shown window and a surface for the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<String> calls = new ArrayList<>();

    <T> T listener(Class<T> type, String format) {
        return SdkFixture.listener(type, format, calls);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = SdkFixture.serve(app, tmp.newFolder("server"));
        System.out.println("== stand-in ad server at " + server.baseUrl);
        // The app's start configures the SDK: AdManager.initialize -> AdsConfigurator.configure.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdEnvironment env = AdEnvironmentFactory.getInstance().environment;
        SdkFixture.await("the ad list and its files", () -> SdkFixture.cached(env, 2));
        SdkFixture.registerMovies(env);
        System.out.println("== ads in the disk cache: " + env.cacheStore.getState().source.ads.size());

        // Reward: load, show full screen, watch to the end, close.
        RewardAdWrapper reward = new RewardAdWrapper(activity, "reward-slot");
        reward.setLoadListener(listener(AdLoadListener.class, "reward"));
        reward.setViewEventListener(listener(AdViewEventListener.class, "reward"));
        reward.load();
        SdkFixture.idle(100);
        System.out.println("reward " + reward.getState() + ", show: " + reward.show(activity));
        SdkFixture.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SdkFixture.play(dialog.getWindow().getDecorView());
        SdkFixture.idle(2500);
        dialog.onBackPressed();
        SdkFixture.idle(100);
        System.out.println("reward " + reward.getState());

        // Native: the ad's view and texts, and a button of the app's that clicks through.
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        NativeAdWrapper nativeAd = new NativeAdWrapper(activity, "native-slot", 0);
        nativeAd.setLoadListener(listener(AdLoadListener.class, "native"));
        nativeAd.setViewEventListener(listener(AdViewEventListener.class, "native"));
        SdkFixture.idle(100);
        screen.addView(nativeAd.getAdView(), new FrameLayout.LayoutParams(320, 240));
        Button install = new Button(activity);
        install.setText(nativeAd.getButtonText());
        screen.addView(install);
        nativeAd.registerClickViews(null, null, Arrays.<View>asList(install));
        System.out.println("native \"" + nativeAd.getTitle() + "\" by " + nativeAd.getAdvertiser() + ": " + nativeAd.getDescription()
                + " [" + install.getText() + "]");

        // Banner: an inline ad in the app's frame; its slot asks the server first (show check).
        FrameLayout frame = new FrameLayout(activity);
        screen.addView(frame, new FrameLayout.LayoutParams(320, 240));
        BannerAdLoader banner = new BannerAdLoader(activity, "banner-slot", new FiveAdHolder(new AdConfig() {
        }), frame, false, true);
        banner.controller.eventDispatcher.loaderRef.set(listener(AdLoadListener.class, "banner"));
        banner.controller.eventDispatcher.listenerRef.set(listener(AdViewEventListener.class, "banner"));
        banner.controller.loadAd(true);
        SdkFixture.await("the show check", () -> banner.controller.getState() != LoadState.LOADING);
        banner.fitToBounds(320, 240);
        System.out.println("banner " + banner.controller.getState() + ", height at width 320: " + banner.scaleByRatio(320));

        SdkFixture.play(activity.getWindow().getDecorView());
        SdkFixture.idle(1000);
        install.performClick();
        SdkFixture.idle(500);
        Thread.sleep(500);
        System.out.println("== listener calls: " + calls);
        System.out.println("== the server received");
        for (String event : server.events) {
            System.out.println("event " + event.replaceAll(".*\"kind\":\"(\\w+)\".*\"adId\":\"([\\w-]+)\".*\"slotId\":\"([\\w-]+)\".*", "$1 $2 $3"));
        }
        System.out.println("beacons " + server.beacons);
        System.out.println("errors " + server.errors.size() + ", logs " + server.logs.size());
        server.stop();
    }
}
