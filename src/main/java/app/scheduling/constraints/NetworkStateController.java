package app.scheduling.constraints;

import android.content.Context;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need a metered network until one is connected. */
public class NetworkStateController extends NetworkConstraintController {

    public NetworkStateController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor, WorkSpec.NetworkType.METERED);
    }

    @Override
    boolean isConstrainedBy(NetworkState state) {
        // Only a metered network meets it; an unmetered one holds the work back.
        return !state.connected || !state.metered;
    }
}
