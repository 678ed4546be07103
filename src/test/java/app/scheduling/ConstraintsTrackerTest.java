/*
 * Checks that ConstraintsTracker turns battery, charging, storage and network changes into met or
 * not-met reports for exactly the work specs that depend on them. It also checks that the tracker
 * stops listening when specs lose their constraints and on reset. The tracker's executor posts to
 * the main looper, so each test makes a change through a Robolectric broadcast or the shadow
 * ConnectivityManager and then idles the main looper before reading reports. The listener keeps
 * only the latest state per id, and each step clears the map so it can assert exactly which ids
 * were reported.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import app.scheduling.model.WorkSpec;
import app.scheduling.model.WorkSpec.NetworkType;
import app.scheduling.utils.TaskExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConstraintsTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests set the active network, its capabilities and whether the default
     * network is active, and count registered network callbacks.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final ShadowConnectivityManager shadowConnectivity = shadowOf(connectivity);
    /** The last report per id: true for met, false for not met. */
    private final Map<String, Boolean> reports = new HashMap<>();
    private ConstraintsTracker tracker;

    @Before
    public void setUp() {
        Handler main = new Handler(Looper.getMainLooper());
        // Every executor the tracker gets posts to the main looper, so tracker work runs only when
        // idle() drains it.
        TaskExecutor taskExecutor = () -> main::post;
        tracker = new ConstraintsTracker(app, taskExecutor, new ConstraintsListener() {
            @Override
            public void onConstraintsMet(List<String> workSpecIds) {
                workSpecIds.forEach(id -> reports.put(id, true));
            }

            @Override
            public void onConstraintsNotMet(List<String> workSpecIds) {
                workSpecIds.forEach(id -> reports.put(id, false));
            }
        });
    }

    @Test
    public void batteryPowerAndStorageBroadcastsReachExactlyTheirIds() {
        // 50 on a scale of 100, unplugged, sent sticky like the storage-low intent, so both are
        // already present when the tracker starts listening.
        battery(50, 0);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        WorkSpec batteryAndCharging = spec("both");
        batteryAndCharging.requiresBatteryNotLow = true;
        batteryAndCharging.requiresCharging = true;
        WorkSpec battery = spec("battery");
        battery.requiresBatteryNotLow = true;
        WorkSpec storage = spec("storage");
        storage.requiresStorageNotLow = true;
        // plain has no constraints: it is never reported but still counts as met.
        tracker.replaceWorkSpecs(Arrays.asList(spec("plain"), batteryAndCharging, battery, storage));
        idle();
        // "both" meets its battery constraint but not the charging one, so it is reported not met.
        assertEquals(Map.of("battery", true, "both", false, "storage", false), reports);
        assertTrue(tracker.areConstraintsMet("plain"));
        assertTrue(tracker.areConstraintsMet("battery"));
        assertFalse(tracker.areConstraintsMet("both"));

        reports.clear();
        // Charging now holds, so only both changes; battery was already met and is not reported
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(Map.of("both", true), reports);

        reports.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // Battery low breaks the battery-not-low constraint of both specs that need it.
        assertEquals(Map.of("both", false, "battery", false), reports);
        assertFalse(tracker.areConstraintsMet("battery"));

        reports.clear();
        app.removeStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        idle();
        // Only the storage spec depends on this change, so it is the only id reported.
        assertEquals(Map.of("storage", true), reports);
        assertTrue(tracker.areConstraintsMet("storage"));
    }

    @Test
    public void networkChangesReachExactlyTheirIds() {
        WorkSpec connected = spec("connected");
        connected.requiredNetworkType = NetworkType.CONNECTED;
        WorkSpec unmetered = spec("unmetered");
        unmetered.requiredNetworkType = NetworkType.UNMETERED;
        WorkSpec metered = spec("metered");
        metered.requiredNetworkType = NetworkType.METERED;
        WorkSpec notRoaming = spec("notRoaming");
        notRoaming.requiredNetworkType = NetworkType.NOT_ROAMING;
        // Validated wifi, not roaming.
        network(ConnectivityManager.TYPE_WIFI, true, false);
        tracker.replaceWorkSpecs(Arrays.asList(connected, unmetered, metered, notRoaming));
        idle();
        // Wifi counts as unmetered here, so metered is the only network constraint not met.
        assertEquals(Map.of("connected", true, "unmetered", true, "metered", false, "notRoaming", true),
                reports);

        reports.clear();
        // Switching to roaming mobile flips unmetered, metered and notRoaming; connected stays met
        // and is not reported. network() idles itself, so no idle() call is needed.
        network(ConnectivityManager.TYPE_MOBILE, true, true);
        assertEquals(Map.of("unmetered", false, "metered", true, "notRoaming", false), reports);
        assertTrue(tracker.areConstraintsMet("metered"));
        assertFalse(tracker.areConstraintsMet("unmetered"));

        reports.clear();
        // A network that is not validated still counts as a metered one.
        network(ConnectivityManager.TYPE_MOBILE, false, true);
        // Only connected changes, so validation bears on CONNECTED but not on METERED.
        assertEquals(Map.of("connected", false), reports);

        reports.clear();
        // A disconnected active network with the default network inactive leaves no usable
        // connection.
        shadowConnectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        shadowConnectivity.setDefaultNetworkActive(false);
        idle();
        // Only the one constraint that was still met changes; the others are not reported again.
        assertEquals(Map.of("metered", false), reports);
        assertFalse(tracker.areConstraintsMet("metered"));
    }

    @Test
    public void replacingWithoutConstraintsAndResetStopTracking() {
        WorkSpec battery = spec("battery");
        battery.requiresBatteryNotLow = true;
        WorkSpec network = spec("network");
        network.requiredNetworkType = NetworkType.CONNECTED;
        tracker.replaceWorkSpecs(Arrays.asList(battery, network));
        // One spec needing battery and one needing network give one broadcast receiver and one
        // network callback.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());

        // A spec with the same id but no constraint replaces battery, which drops the receiver
        // while network still keeps the callback.
        tracker.replaceWorkSpecs(Arrays.asList(spec("battery"), network));
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        reports.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals(Map.of(), reports);
        // A spec without constraints is met whatever the battery says.
        assertTrue(tracker.areConstraintsMet("battery"));

        tracker.reset();
        // reset removes the network callback, so later network changes reach nobody.
        assertEquals(0, shadowConnectivity.getNetworkCallbacks().size());
        network(ConnectivityManager.TYPE_WIFI, false, false);
        assertEquals(Map.of(), reports);
        // After reset, network counts as met even though the new network is unvalidated.
        assertTrue(tracker.areConstraintsMet("network"));
    }

    private static WorkSpec spec(String id) {
        return new WorkSpec(id);
    }

    private void battery(int percent, int plugged) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The status is always discharging; only plugged says whether power is connected, with 0
        // meaning unplugged.
        status.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        status.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(status);
    }

    /** Makes a connected network of the given type the default one, as ConnectivityManager reports it. */
    private void network(int type, boolean validated, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        // The roaming flag is what the NOT_ROAMING constraint checks.
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
        shadowConnectivity.setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without VALIDATED the capabilities are empty, which the tests use to make CONNECTED
        // fail.
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Capabilities are attached to the active network, so the network info must be set first.
        shadowConnectivity.setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Idles so callers can assert the resulting reports right after this returns.
        idle();
    }

    private static void idle() {
        // Runs every task now due on the main looper, including those the tracker's executor
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
