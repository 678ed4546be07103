package app.scheduling.constraints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.scheduling.utils.TaskExecutor;

/**
 * A controller of a yes or no state that Android announces with two broadcasts, one for each
 * answer; the constraint is met while the answer is yes. The receiver is registered on the context
 * while the state is followed.
 */
abstract class BroadcastConstraintController extends ConstraintController<Boolean> {

    private final String metAction;
    private final String notMetAction;
    /**
     * One receiver serves both actions; any other intent leaves the state unchanged.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean newState = stateOf(intent);
            if (newState != null) {
                setState(newState);
            }
        }
    };

    BroadcastConstraintController(Context context, TaskExecutor taskExecutor, String metAction, String notMetAction) {
        super(context, taskExecutor);
        this.metAction = metAction;
        this.notMetAction = notMetAction;
    }

    /** @return the state as it is now */
    abstract Boolean readState();

    @Override
    boolean isConstrainedBy(Boolean met) {
        // Constrained exactly while the state is false; the state is never null, since only
        // readState and the non-null answers of stateOf set it.
        return !met;
    }

    /** @return the two broadcasts that tell of a change of the state */
    IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(metAction);
        filter.addAction(notMetAction);
        return filter;
    }

    /** @return the state one of the two broadcasts tells of, or null for another intent */
    Boolean stateOf(Intent intent) {
        // An intent with no action matches neither, as equals is called on the stored actions.
        if (metAction.equals(intent.getAction())) {
            return true;
        }
        if (notMetAction.equals(intent.getAction())) {
            return false;
        }
        return null;
    }

    @Override
    Boolean startTracking() {
        // Registered before the state is read, so that no change in between is lost.
        context.registerReceiver(receiver, getIntentFilter());
        return readState();
    }

    @Override
    void stopTracking() {
        // Pairs with the registration in startTracking; ConstraintController calls this only while
        // tracking.
        context.unregisterReceiver(receiver);
    }

    /** @return the last battery broadcast Android kept (a sticky one), or null */
    Intent batteryStatus() {
        // With a null receiver nothing is registered, only the sticky intent is read, so there is
        // nothing to unregister.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
