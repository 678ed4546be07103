package app.scheduling.constraints;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need the device to charge while it is on battery. */
public class BatteryChargingController extends BroadcastConstraintController {

    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        // Power connected meets the constraint; power disconnected breaks it.
        super(context, taskExecutor, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresCharging;
    }

    @Override
    Boolean readState() {
        Intent status = batteryStatus();
        // Any nonzero plugged value counts as charging; no battery broadcast means not charging.
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
