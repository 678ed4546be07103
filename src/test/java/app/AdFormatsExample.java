/*
 * Runs the reward, native and banner formats in turn as an app would, against a local AdServer
 * that SdkFixture.serve starts over files in a temporary folder, and prints what happened. start
 * must run first: it launches MainActivity and waits until SdkFixture.cached(env, 2) holds, before
 * any format loads. Every listener comes from SdkFixture.listener and appends to one calls list,
 * so the printout shows the calls of all three formats together. Waiting is done with
 * SdkFixture.idle and await. The run ends by clicking the native ad's button and waiting until the
 * server has received a REDIRECT event.
 */
package app;

import android.app.Activity;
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

    @Test
    public void run() throws Exception {
        AdServer server = SdkFixture.serve(RuntimeEnvironment.getApplication(), tmp.newFolder("server"));
        System.out.println("== stand-in ad server at " + server.baseUrl);
        List<String> calls = new ArrayList<>();
        Activity activity = start();
        System.out.println("reward " + reward(activity, calls).getState());
        FrameLayout screen = new FrameLayout(activity);
        // The native and banner views are added to this frame, which becomes the content view once
        // the reward dialog has closed.
        activity.setContentView(screen);
        Button install = new Button(activity);
        NativeAdWrapper nativeAd = nativeAd(activity, screen, install, calls);
        System.out.println("native \"" + nativeAd.getTitle() + "\" by " + nativeAd.getAdvertiser() + ": " + nativeAd.getDescription()
                + " [" + install.getText() + "]");
        BannerAdLoader banner = banner(activity, screen, calls);
        System.out.println("banner " + banner.controller.getState() + ", height at width 320: " + banner.scaleByRatio(320));
        // play is given the activity's decor view, which now holds both the native and the banner
        // views.
        SdkFixture.play(activity.getWindow().getDecorView());
        install.performClick();
        // The click's event reaches the server later, so the loop is run and the server's event
        // list is polled before anything is printed.
        SdkFixture.idle(1000);
        SdkFixture.await("the click's event", () -> server.events.stream().anyMatch(e -> e.contains("\"kind\":\"REDIRECT\"")));
        System.out.println("== listener calls: " + calls);
        System.out.println("== the server received");
        for (String event : server.events) {
            // Shortens each event to its kind, ad id and slot id. An event that does not match the
            // pattern is printed whole, since replaceAll then changes nothing.
            System.out.println("event " + event.replaceAll(".*\"kind\":\"(\\w+)\".*\"adId\":\"([\\w-]+)\".*\"slotId\":\"([\\w-]+)\".*", "$1 $2 $3"));
        }
        System.out.println("beacons " + server.beacons + ", errors " + server.errors.size() + ", logs " + server.logs.size());
        server.stop();
    }

    /** Starts the app, which configures the SDK (AdManager.initialize), and waits for the ads to be cached. */
    public static Activity start() throws InterruptedException {
        // setup drives the activity through its lifecycle up to resumed and visible before it is
        // returned.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdEnvironment env = AdEnvironmentFactory.getInstance().environment;
        SdkFixture.await("the ad list and its files", () -> SdkFixture.cached(env, 2));
        // Movies are registered only after their files are in the cache.
        SdkFixture.registerMovies(env);
        return activity;
    }

    /** Reward: load, show full screen, watch to the end, close. */
    public static RewardAdWrapper reward(Activity activity, List<String> calls) {
        RewardAdWrapper reward = new RewardAdWrapper(activity, "reward-slot");
        reward.setLoadListener(SdkFixture.listener(AdLoadListener.class, "reward", calls));
        reward.setViewEventListener(SdkFixture.listener(AdViewEventListener.class, "reward", calls));
        reward.load();
        SdkFixture.idle(100);
        // show returns false when the ad did not load; the dialog steps are then skipped, but the
        // reward's state is still printed.
        if (reward.show(activity)) {
            SdkFixture.idle(100);
            // The full-screen ad opens in a dialog, which is the latest one shown.
            Dialog dialog = ShadowDialog.getLatestDialog();
            SdkFixture.play(dialog.getWindow().getDecorView());
            // 2500 ms of idle time lets the movie run through before the dialog is closed.
            SdkFixture.idle(2500);
            // A back press closes the dialog, which should end in the close event.
            dialog.onBackPressed();
            SdkFixture.idle(100);
        }
        return reward;
    }

    /** Native: the ad's view on the screen, its texts on the app's button, which clicks through. */
    public static NativeAdWrapper nativeAd(Activity activity, FrameLayout screen, Button install, List<String> calls) {
        NativeAdWrapper nativeAd = new NativeAdWrapper(activity, "native-slot", 0);
        nativeAd.setLoadListener(SdkFixture.listener(AdLoadListener.class, "native", calls));
        nativeAd.setViewEventListener(SdkFixture.listener(AdViewEventListener.class, "native", calls));
        // The ad's view and texts are read only after this idle.
        SdkFixture.idle(100);
        screen.addView(nativeAd.getAdView(), new FrameLayout.LayoutParams(320, 240));
        install.setText(nativeAd.getButtonText());
        screen.addView(install);
        // Only the install button is registered as a click view; the click on it in run is what
        // the REDIRECT wait depends on.
        nativeAd.registerClickViews(null, null, Arrays.<View>asList(install));
        return nativeAd;
    }

    /** Banner: an inline ad in the app's frame; its slot asks the server first (the show check). */
    public static BannerAdLoader banner(Activity activity, FrameLayout screen, List<String> calls) throws InterruptedException {
        FrameLayout frame = new FrameLayout(activity);
        screen.addView(frame, new FrameLayout.LayoutParams(320, 240));
        BannerAdLoader banner = new BannerAdLoader(activity, "banner-slot", new FiveAdHolder(new AdConfig() {
        }), frame, false, true);
        // The banner's listeners go straight into its controller's event dispatcher rather than
        // through setters.
        banner.controller.eventDispatcher.loaderRef.set(SdkFixture.listener(AdLoadListener.class, "banner", calls));
        banner.controller.eventDispatcher.listenerRef.set(SdkFixture.listener(AdViewEventListener.class, "banner", calls));
        banner.controller.loadAd(true);
        // The state leaves LOADING once the show check has answered, whatever the answer.
        SdkFixture.await("the show check", () -> banner.controller.getState() != LoadState.LOADING);
        // Sizes the banner to the 320 by 240 frame it sits in.
        banner.fitToBounds(320, 240);
        return banner;
    }
}
