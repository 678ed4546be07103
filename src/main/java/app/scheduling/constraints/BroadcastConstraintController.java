package app.scheduling.constraints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.scheduling.utils.TaskExecutor;

/**
 * A controller whose state Android announces with broadcasts. The receiver is registered on the
 * context while the state is followed.
 */
abstract class BroadcastConstraintController<T> extends ConstraintController<T> {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            T newState = stateOf(intent);
            if (newState != null) {
                setState(newState);
            }
        }
    };

    BroadcastConstraintController(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    /** @return the broadcasts that tell of a change of the state */
    abstract IntentFilter getIntentFilter();

    /** @return the state one of those broadcasts tells of, or null if it tells of none */
    abstract T stateOf(Intent intent);

    /** @return the state as it is now */
    abstract T readState();

    @Override
    T startTracking() {
        // Registered before the state is read, so that no change in between is lost.
        context.registerReceiver(receiver, getIntentFilter());
        return readState();
    }

    @Override
    void stopTracking() {
        context.unregisterReceiver(receiver);
    }

    /** @return the last battery broadcast Android kept (a sticky one), or null */
    Intent batteryStatus() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
