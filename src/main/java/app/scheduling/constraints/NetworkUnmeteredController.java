package app.scheduling.constraints;

import android.content.Context;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need an unmetered network until one is connected. */
public class NetworkUnmeteredController extends NetworkConstraintController {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor, WorkSpec.NetworkType.UNMETERED);
    }

    @Override
    boolean isConstrainedBy(NetworkState state) {
        // Any metered connection holds the work back, even a validated one.
        return !state.connected || state.metered;
    }
}
