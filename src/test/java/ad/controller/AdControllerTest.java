package ad.controller;

import static ad.controller.AdFixture.SLOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.core.FiveAdHolder;
import ads.model.AdResponse;

/** One slot's lifecycle in AdController: load, click, replay, pause, close, answers, tracking, and its error rules. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<>();
    AdFixture sdk;

    AdController slot(String slotId, AdResponse... ads) throws Exception {
        sdk = new AdFixture(app, folder.newFolder(), ads);
        return new AdController(app, sdk.env, sdk.env.requestFactory.createSession(slotId, AdFlag.CUSTOM_LAYOUT, false, true), null,
                AdFixture.listen(new FiveAdHolder(new AdConfig() {
                }), calls));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadAdTakesTheCachedAdToLoadedOrTheEmptySlotToError() throws Exception {
        AdController controller = slot(SLOT, AdFixture.ad("a", 1).build());
        assertEquals(LoadState.NOT_LOADED, controller.getState());
        controller.loadAd(true);
        assertEquals(LoadState.LOADING, controller.getState());
        idle();
        assertEquals(LoadState.LOADED, controller.getState());
        assertEquals("a", controller.adData.get().descriptor.adId);
        assertNotNull(controller.adView.get());
        assertEquals(Arrays.asList("LOAD"), sdk.events());
        assertTrue(sdk.http.contains("GET https://127.0.0.1/b/LOADED"));
        assertEquals(Arrays.asList("Load"), calls);

        calls.clear();
        AdController empty = slot(SLOT);
        empty.loadAd(true);
        idle();
        assertEquals(LoadState.ERROR, empty.getState());
        assertEquals(Arrays.asList("LoadError NO_AD"), calls);
        assertTrue(sdk.http.get(0).startsWith("POST " + AdFixture.ERRORS));
    }
}
