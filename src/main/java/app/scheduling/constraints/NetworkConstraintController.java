/*
 * Follows the device's default network for one WorkSpec.NetworkType. startTracking registers a
 * default-network callback and reads the state once. Each capability change or loss reads the
 * whole state again from ConnectivityManager and passes it to setState, which applies it on the
 * main thread. Subclasses choose, through isConstrainedBy, which NetworkState fields must hold.
 */
package app.scheduling.constraints;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/**
 * A controller that follows the default network through ConnectivityManager (API 24 and up).
 * Each subclass serves one {@link WorkSpec.NetworkType}.
 */
abstract class NetworkConstraintController
        extends ConstraintController<NetworkConstraintController.NetworkState> {

    /** What the controllers need to know of the default network. */
    static final class NetworkState {
        /**
         * True only when the active network's NetworkInfo reports a connection; false when there
         * is no active network.
         */
        final boolean connected;
        /**
         * Needs the validated capability, so a network that is up but unchecked counts as not
         * validated.
         */
        final boolean validated;
        final boolean metered;
        /**
         * Also false when there is no NetworkInfo, though connected is then false too.
         */
        final boolean notRoaming;

        NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
            this.connected = connected;
            this.validated = validated;
            this.metered = metered;
            this.notRoaming = notRoaming;
        }
    }

    private final WorkSpec.NetworkType networkType;
    private final ConnectivityManager connectivity;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                // The callback's arguments go unused; the state is read again from the manager, so
                // it reflects the default network at that moment.
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    setState(readState());
                }

                @Override
                public void onLost(Network network) {
                    setState(readState());
                }
            };

    NetworkConstraintController(
            Context context, TaskExecutor taskExecutor, WorkSpec.NetworkType networkType) {
        super(context, taskExecutor);
        this.networkType = networkType;
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        // Exactly one network type per work spec, so each work spec matches at most one network
        // controller; NOT_REQUIRED matches none of them.
        return workSpec.requiredNetworkType == networkType;
    }

    @Override
    NetworkState startTracking() {
        // Registered before the first read, so that no change in between is lost.
        connectivity.registerDefaultNetworkCallback(callback);
        return readState();
    }

    @Override
    void stopTracking() {
        connectivity.unregisterNetworkCallback(callback);
    }

    /**
     * Built fresh on each call from the manager's view of the active network, not from callback
     * data.
     */
    private NetworkState readState() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities =
                network == null ? null : connectivity.getNetworkCapabilities(network);
        return new NetworkState(
                info != null && info.isConnected(),
                capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                connectivity.isActiveNetworkMetered(),
                info != null && !info.isRoaming());
    }
}
