package app.scheduling.constraints;

import android.content.Context;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need a network that is not roaming until one is connected. */
public class NetworkNotRoamingController extends NetworkConstraintController {

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor, WorkSpec.NetworkType.NOT_ROAMING);
    }

    @Override
    boolean isConstrainedBy(NetworkState state) {
        // notRoaming is false without a network, so either check alone holds the work back then.
        return !state.connected || !state.notRoaming;
    }
}
