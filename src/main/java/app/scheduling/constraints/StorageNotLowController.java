package app.scheduling.constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need storage that is not low while the storage is low. */
public class StorageNotLowController extends BroadcastConstraintController<Boolean> {

    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresStorageNotLow;
    }

    @Override
    boolean isConstrainedBy(Boolean storageNotLow) {
        return !storageNotLow;
    }

    @Override
    IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        return filter;
    }

    @Override
    Boolean stateOf(Intent intent) {
        if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
            return true;
        }
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
            return false;
        }
        return null;
    }

    @Override
    Boolean readState() {
        // Both broadcasts are sticky: the last one sent tells the state now. Without one the
        // storage has never run low.
        Intent last = context.registerReceiver(null, getIntentFilter());
        return last == null || stateOf(last);
    }
}
