package app.scheduling.constraints;

import android.content.Context;
import android.content.Intent;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need storage that is not low while the storage is low. */
public class StorageNotLowController extends BroadcastConstraintController {

    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        // STORAGE_OK meets the constraint; STORAGE_LOW breaks it.
        super(context, taskExecutor, Intent.ACTION_DEVICE_STORAGE_OK, Intent.ACTION_DEVICE_STORAGE_LOW);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresStorageNotLow;
    }

    @Override
    Boolean readState() {
        // Both broadcasts are sticky: the last one sent tells the state now. Without one the
        // storage has never run low.
        Intent last = context.registerReceiver(null, getIntentFilter());
        // stateOf cannot return null here: the filter admits only its two actions.
        return last == null || stateOf(last);
    }
}
