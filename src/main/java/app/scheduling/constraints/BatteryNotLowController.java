package app.scheduling.constraints;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

/** Holds back the work specs that need a battery that is not low while the battery is low. */
public class BatteryNotLowController extends BroadcastConstraintController {

    // Android's default level for its battery-low warning (config_lowBatteryWarningLevel).
    private static final float LOW_BATTERY_LEVEL = 0.15f;

    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        // BATTERY_OKAY meets the constraint; BATTERY_LOW breaks it.
        super(context, taskExecutor, Intent.ACTION_BATTERY_OKAY, Intent.ACTION_BATTERY_LOW);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresBatteryNotLow;
    }

    @Override
    Boolean readState() {
        Intent status = batteryStatus();
        if (status == null) {
            // No battery has been reported, so there is none to run low.
            return true;
        }
        int batteryStatus = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Unknown status counts as not low. Level 30 of scale 200 is 0.15, which is low, since the
        // share must be above 0.15. With both extras missing, -1 / -1 is 1 and reads as not low.
        return batteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN
                || level / (float) scale > LOW_BATTERY_LEVEL;
    }
}
