package ads;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.controller.AdConfig;
import ad.controller.AdErrorType;
import ad.controller.AdLoadListener;
import ad.controller.AdViewEventListener;
import ads.core.AdPauseTask;
import ads.core.AdReplayTask;
import ads.core.AdResumeTask;
import ads.core.AdStartTask;
import ads.core.AdViewThroughTask;
import ads.core.CloseNotifier;
import ads.core.FiveAdHolder;
import ads.core.LoadErrorNotifier;
import ads.core.LoadedNotifier;
import ads.core.PlaybackErrorNotifier;
import ads.core.RecoveredTask;
import ads.core.RedirectNotifier;
import ads.core.StalledTask;

/** The device facts and the FiveAdHolder event tasks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndEventsTest {

    @Test
    public void holderTasksCallTheListenerUnlessReleased() {
        AdConfig config = new AdConfig() { };
        FiveAdHolder holder = new FiveAdHolder(config);
        List<String> calls = new ArrayList<>();
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdViewEventListener.class, AdLoadListener.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] == config) {
                        calls.add(method.getName() + (args.length > 1 ? ":" + args[1] : ""));
                    }
                    return null;
                });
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
        holder.released = true;
        for (Runnable task : tasks) {
            task.run();
        }

        assertEquals(Arrays.asList("onFiveAdReplay", "onFiveAdResume", "onFiveAdViewThrough", "onFiveAdClose",
                "onFiveAdClick", "onFiveAdPause", "onFiveAdStart", "onFiveAdStall", "onFiveAdRecover",
                "onFiveAdViewError:INTERNAL_ERROR", "onFiveAdLoad", "onFiveAdLoadError:NO_AD"), calls);
    }
}
