package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ad.controller.AdConfig;
import ad.controller.AdEnvironment;
import ad.controller.AdEnvironmentFactory;
import ad.controller.AdLoadListener;
import ad.controller.AdViewEventListener;
import ad.controller.BannerAdLoader;
import ad.controller.NativeAdWrapper;
import ad.controller.RewardAdWrapper;
import ad.controller.SdkFixture;
import adserver.AdServer;
import ads.core.FiveAdHolder;

/**
 * The SDK's three public formats as an app uses them, against the stand-in ad server:
 * {@code mvn -q test -Dtest=AdFormatsExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = SdkFixture.serve(app, tmp.newFolder("server"));
        System.out.println("== stand-in ad server at " + server.baseUrl);
        // The app's start configures the SDK (AdManager.initialize -> AdsConfigurator.configure).
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdEnvironment env = AdEnvironmentFactory.getInstance().environment;
        SdkFixture.await("the ad list and its files", () -> SdkFixture.cached(env, 2));
        System.out.println("== ads cached: " + env.cacheStore.getState().source.ads.size());
        SdkFixture.registerMovies(env);

        // Reward: load, show full screen, play, close.
        RewardAdWrapper reward = new RewardAdWrapper(activity, "reward-slot");
        reward.setLoadListener(log(AdLoadListener.class, "reward"));
        reward.setViewEventListener(log(AdViewEventListener.class, "reward"));
        reward.load();
        idle(100);
        System.out.println("reward " + reward.getState() + ", show: " + reward.show(activity));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        play(dialog.getWindow().getDecorView());
        idle(3000);
        dialog.onBackPressed();
        idle(200);
        System.out.println("reward " + reward.getState());

        // Native: the ad's texts and view, a click view.
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        NativeAdWrapper nativeAd = new NativeAdWrapper(activity, "native-slot", 0);
        nativeAd.setLoadListener(log(AdLoadListener.class, "native"));
        nativeAd.setViewEventListener(log(AdViewEventListener.class, "native"));
        idle(100);
        screen.addView(nativeAd.getAdView(), new FrameLayout.LayoutParams(320, 240));
        Button install = new Button(activity);
        install.setText(nativeAd.getButtonText());
        screen.addView(install);
        nativeAd.registerClickViews(null, null, Arrays.<View>asList(install));
        System.out.println("native \"" + nativeAd.getTitle() + "\" by " + nativeAd.getAdvertiser() + ": " + nativeAd.getDescription()
                + " [" + nativeAd.getButtonText() + "]");
        play(activity.getWindow().getDecorView());
        idle(1000);
        install.performClick();
        idle(500);

        // Banner: an inline ad in a frame, loaded after the server's show check.
        FrameLayout frame = new FrameLayout(activity);
        screen.addView(frame, new FrameLayout.LayoutParams(320, 240));
        BannerAdLoader banner = new BannerAdLoader(activity, "banner-slot", new FiveAdHolder(new AdConfig() {
        }), frame, false, true);
        banner.controller.eventDispatcher.loaderRef.set(log(AdLoadListener.class, "banner"));
        banner.controller.eventDispatcher.listenerRef.set(log(AdViewEventListener.class, "banner"));
        banner.controller.loadAd(true);
        SdkFixture.await("the show check", () -> banner.controller.getState() != ad.controller.LoadState.LOADING);
        idle(100);
        banner.fitToBounds(640, 480);
        System.out.println("banner " + banner.controller.getState() + ", height for 320: " + banner.scaleByRatio(320));
        play(activity.getWindow().getDecorView());
        idle(1000);

        Thread.sleep(500);
        System.out.println("== the server received");
        System.out.println("events: " + server.events);
        System.out.println("beacons: " + server.beacons);
        System.out.println("errors: " + server.errors);
        System.out.println("logs: " + server.logs);
        server.stop();
    }

    /** A listener that prints each call. */
    static <T> T log(Class<T> type, String format) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(format + ": " + method.getName() + (args.length > 1 ? " " + args[1] : ""));
            return null;
        }));
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(int ms) {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Robolectric keeps windows hidden and gives movie views no surface: show the window, hand each movie view one. */
    static void play(View decor) {
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        surfaces(decor);
        idle(300);
    }

    static void surfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
