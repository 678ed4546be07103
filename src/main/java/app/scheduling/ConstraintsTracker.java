/*
 * Combines seven device-condition controllers into one yes-or-no check per work spec and forwards
 * changes to a ConstraintsListener. Controllers call back into this tracker, which re-checks
 * incoming ids against every controller before reporting them as met. All public methods
 * synchronize on one lock, so checks, callbacks, replacement and reset never overlap.
 * replaceWorkSpecs detaches the tracker from all controllers, hands them the new work specs, then
 * reattaches it.
 */
package app.scheduling;

import android.content.Context;

import androidx.work.Logger;

import app.scheduling.constraints.BatteryChargingController;
import app.scheduling.constraints.BatteryNotLowController;
import app.scheduling.constraints.ConstraintController;
import app.scheduling.constraints.NetworkConnectedController;
import app.scheduling.constraints.NetworkNotRoamingController;
import app.scheduling.constraints.NetworkStateController;
import app.scheduling.constraints.NetworkUnmeteredController;
import app.scheduling.constraints.StorageNotLowController;
import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracker that observes all {@link ConstraintController}s and reports status changes to a {@link
 * ConstraintsListener}.
 */
public class ConstraintsTracker implements ConstraintController.Listener {

	private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
	private final ConstraintsListener listener;
	/**
	 * The order matters only for logging: areConstraintsMet stops at the first controller that
	 * constrains the id and names it.
	 */
	private final ConstraintController<?>[] constraintControllers;
	/**
	 * Listener callbacks run while this lock is held.
	 */
	private final Object lock;

	public ConstraintsTracker(
			Context context,
			TaskExecutor taskExecutor,
			ConstraintsListener listener) {
		Context appContext = context.getApplicationContext();
		this.listener = listener;
		constraintControllers =
				new ConstraintController[]{
						new BatteryNotLowController(appContext, taskExecutor),
						new BatteryChargingController(appContext, taskExecutor),
						new NetworkStateController(appContext, taskExecutor),
						new NetworkConnectedController(appContext, taskExecutor),
						new NetworkNotRoamingController(appContext, taskExecutor),
						new NetworkUnmeteredController(appContext, taskExecutor),
						new StorageNotLowController(appContext, taskExecutor),
				};
		this.lock = new Object();
	}

	@Override
	public void onConstraintsMet(List<String> workSpecIds) {
		// Ids from one controller are re-checked against all seven, because being met for that
		// controller alone is not enough.
		synchronized (lock) {
			List<String> constraintsMet = new ArrayList<>();
			for (String workSpecId : workSpecIds) {
				if (areConstraintsMet(workSpecId)) {
					Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
					constraintsMet.add(workSpecId);
				}
			}
			// The listener is called even when no id passed, receiving an empty list. A null
			// listener is tolerated and simply skipped.
			if (listener != null) {
				listener.onConstraintsMet(constraintsMet);
			}
		}
	}

	@Override
	public void onConstraintsNotMet(List<String> workSpecIds) {
		// Ids that are not met are forwarded unfiltered, since failing any single controller is
		// already enough.
		synchronized (lock) {
			if (listener != null) {
				listener.onConstraintsNotMet(workSpecIds);
			}
		}
	}

	/**
	 * @param workSpecId The {@link WorkSpec} id
	 * @return {@code true} if all the constraints are met for the given {@link WorkSpec}
	 */
	public boolean areConstraintsMet(String workSpecId) {
		synchronized (lock) {
			for (ConstraintController controller : constraintControllers) {
				// This returns false at the first constraining controller, and true only when none
				// of them constrain the id.
				if (controller.isConstrained(workSpecId)) {
					Logger.get()
							.debug(
									TAG,
									String.format(
											"Work %s constrained by %s",
											workSpecId, controller.getClass().getSimpleName()));
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Starts tracking a given set of {@link WorkSpec}s.
	 */
	public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
		synchronized (lock) {
			// Pause listening for changes while the tracked work specs are replaced.
			for (ConstraintController<?> controller : constraintControllers) {
				controller.setListener(null);
			}
			// Every controller receives the same Iterable, in array order.
			for (ConstraintController<?> controller : constraintControllers) {
				controller.replace(workSpecs);
			}
			// The listener is reattached only after all controllers hold the new work specs, so no
			// callback sees a partly replaced set.
			for (ConstraintController<?> controller : constraintControllers) {
				controller.setListener(this);
			}
		}
	}

	/**
	 * Resets all the {@link ConstraintController}s.
	 */
	public void reset() {
		// Each controller is reset in turn while the lock is held.
		synchronized (lock) {
			for (ConstraintController<?> controller : constraintControllers) {
				controller.reset();
			}
		}
	}
}
