/*
 * Checks what DeviceInfo reads from the Android environment and how FiveAdHolder's event tasks
 * reach listeners. The advertising id is fetched on a worker thread, because the main thread may
 * not wait for it. The id comes back null with tracking limited until the services package is
 * installed; after that, one id is kept across fetches. Orientation, density and connection type
 * follow the qualifiers and connectivity state set through Robolectric. Each holder task calls one
 * listener method, and none calls anything before a listener is set or after the holder is
 * released.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ad.controller.AdConfig;
import ad.controller.AdErrorType;
import ad.controller.AdLoadListener;
import ad.controller.AdViewEventListener;
import ads.core.AdPauseTask;
import ads.core.AdReplayTask;
import ads.core.AdResumeTask;
import ads.core.AdStartTask;
import ads.core.AdViewThroughTask;
import ads.core.AdvertisingIdInfo;
import ads.core.CloseNotifier;
import ads.core.DeviceInfo;
import ads.core.FiveAdHolder;
import ads.core.LoadErrorNotifier;
import ads.core.LoadedNotifier;
import ads.core.Orientation;
import ads.core.PlaybackErrorNotifier;
import ads.core.RecoveredTask;
import ads.core.RedirectNotifier;
import ads.core.StalledTask;

/** The device facts and the FiveAdHolder event tasks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndEventsTest {

    /**
     * Runs the fetch on a new thread and joins it. The one-element array carries the result out of
     * the lambda, which cannot assign a local variable.
     */
    static AdvertisingIdInfo fetchOffMainThread(DeviceInfo info) throws InterruptedException {
        AdvertisingIdInfo[] result = new AdvertisingIdInfo[1];
        Thread thread = new Thread(() -> result[0] = info.fetchAdvertisingId());
        thread.start();
        thread.join();
        return result[0];
    }

    /**
     * Builds an available network of the given type whose state and connected flag both follow
     * connected.
     */
    static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    @Test
    public void deviceInfoReadsAdIdOrientationConnectionAndDensity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfo info = new DeviceInfo(app);
        AdvertisingIdInfo none = fetchOffMainThread(info);
        assertNull("no Google Play services", none.id);
        assertTrue(none.limitAdTracking);
        assertFalse(info.getPlayServicesVersion().success);

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the package with this version code makes the id fetch succeed and the version
        // read return the same number.
        gms.setLongVersionCode(231);
        shadowOf(app.getPackageManager()).installPackage(gms);
        AdvertisingIdInfo id = fetchOffMainThread(info);
        assertNotNull(id.id);
        assertFalse(id.limitAdTracking);
        assertEquals("the id is kept", id.id, fetchOffMainThread(info).id);
        assertEquals(Integer.valueOf(231), info.getPlayServicesVersion().value);
        try {
            info.fetchAdvertisingId();
            fail("the main thread may not wait for the id");
        } catch (RuntimeException expected) {
        }

        RuntimeEnvironment.setQualifiers("land");
        assertEquals(Orientation.LANDSCAPE, info.getScreenOrientation());
        // 440 dpi gives a density of 440 / 160 = 2.75.
        RuntimeEnvironment.setQualifiers("port-440dpi");
        assertEquals(Orientation.PORTRAIT, info.getScreenOrientation());
        assertEquals("10 dp at 2.75 is 27.5, truncated", 27, info.dpToPx(10));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        // With both networks up the answer is "1", with only mobile up it is "0", and with neither
        // it is null, so a connected wifi decides the result.
        assertEquals("1", info.getConnectionType());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals("0", info.getConnectionType());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertNull(info.getConnectionType());
    }

    @Test
    public void holderTasksCallTheListenerUnlessReleased() {
        // The proxy below records only calls whose first argument is this config.
        AdConfig config = new AdConfig() { };
        FiveAdHolder holder = new FiveAdHolder(config);
        List<String> calls = new ArrayList<>();
        // One proxy serves both listener interfaces. It logs the method name, plus the second
        // argument when there is one, such as the error type.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdViewEventListener.class, AdLoadListener.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] == config) {
                        calls.add(method.getName() + (args.length > 1 ? ":" + args[1] : ""));
                    }
                    return null;
                });
        // Twelve tasks, each expected to call one listener method; RedirectNotifier ends in
        // onFiveAdClick.
        List<Runnable> tasks = Arrays.asList(new AdReplayTask(holder), new AdResumeTask(holder),
                new AdViewThroughTask(holder), new CloseNotifier(holder), new RedirectNotifier(holder),
                new AdPauseTask(holder), new AdStartTask(holder), new StalledTask(holder),
                new RecoveredTask(holder), new PlaybackErrorNotifier(holder, AdErrorType.INTERNAL_ERROR),
                new LoadedNotifier(holder), new LoadErrorNotifier(holder, AdErrorType.NO_AD));

        for (Runnable task : tasks) {
            task.run(); // no listener yet: nothing to call
        }
        holder.listenerRef.set((AdViewEventListener) listener);
        holder.loaderRef.set((AdLoadListener) listener);
        for (Runnable task : tasks) {
            task.run();
        }
        // After release no task calls the listener, so the expected list holds a single pass of
        // twelve calls, all from the middle loop.
        holder.released = true;
        for (Runnable task : tasks) {
            task.run();
        }

        assertEquals(Arrays.asList("onFiveAdReplay", "onFiveAdResume", "onFiveAdViewThrough", "onFiveAdClose",
                "onFiveAdClick", "onFiveAdPause", "onFiveAdStart", "onFiveAdStall", "onFiveAdRecover",
                "onFiveAdViewError:INTERNAL_ERROR", "onFiveAdLoad", "onFiveAdLoadError:NO_AD"), calls);
    }
}
