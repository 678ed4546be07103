package app.scheduling.constraints;

import android.content.Context;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need a working network until one is connected and validated. */
public class NetworkConnectedController extends NetworkConstraintController {

    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor, WorkSpec.NetworkType.CONNECTED);
    }

    @Override
    boolean isConstrainedBy(NetworkState state) {
        // Being connected is not enough: the network must also have passed Android's validation.
        return !state.connected || !state.validated;
    }
}
