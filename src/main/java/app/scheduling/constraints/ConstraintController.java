package app.scheduling.constraints;

import android.content.Context;

import app.scheduling.model.WorkSpec;
import app.scheduling.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Follows one device state (of type {@code T}) for the work specs that have this controller's
 * constraint, and reports those work specs as met or not met whenever the state changes. The state
 * is followed only while at least one work spec has the constraint.
 */
public abstract class ConstraintController<T> {

    /** Told about the work specs of one controller whenever its state is reported. */
    public interface Listener {
        void onConstraintsMet(List<String> workSpecIds);

        void onConstraintsNotMet(List<String> workSpecIds);
    }

    protected final Context context;
    private final TaskExecutor taskExecutor;
    // Replaced as a whole, never changed in place, so readers on other threads see a whole list.
    private volatile List<String> workSpecIds = Collections.emptyList();
    private volatile Listener listener;
    private volatile T state;

    protected ConstraintController(Context context, TaskExecutor taskExecutor) {
        this.context = context;
        this.taskExecutor = taskExecutor;
    }

    /** @return whether the given work spec has this controller's constraint */
    abstract boolean hasConstraint(WorkSpec workSpec);

    /** @return whether the given state keeps the constraint from being met */
    abstract boolean isConstrainedBy(T state);

    /** Starts following the state, whose changes go to {@link #setState}, and returns it now. */
    abstract T startTracking();

    /** Stops following the state. */
    abstract void stopTracking();

    /** Sets the listener (or none) and reports the current state to it. */
    public void setListener(Listener listener) {
        // The same listener again gets no fresh report.
        if (this.listener != listener) {
            this.listener = listener;
            report();
        }
    }

    /** Keeps the ids of the given work specs that have this constraint, in place of the old ones. */
    public void replace(Iterable<WorkSpec> workSpecs) {
        List<String> ids = new ArrayList<>();
        for (WorkSpec workSpec : workSpecs) {
            if (hasConstraint(workSpec)) {
                ids.add(workSpec.id);
            }
        }
        // The state is followed exactly while the id list is non-empty, which keeps starts and
        // stops paired.
        boolean tracking = !workSpecIds.isEmpty();
        if (!ids.isEmpty() && !tracking) {
            // The state is read in full at the start; setState only updates it later.
            state = startTracking();
        } else if (ids.isEmpty() && tracking) {
            stopTracking();
        }
        // Published after the state is read, so isConstrained never sees ids without a state.
        workSpecIds = Collections.unmodifiableList(ids);
        // Reported even if the state did not change, since the set of work specs may have.
        report();
    }

    /** Forgets all work specs and stops following the state. */
    public void reset() {
        // reset reports nothing: the listener keeps the last answer, and the old state stays until
        // the next start.
        if (!workSpecIds.isEmpty()) {
            workSpecIds = Collections.emptyList();
            stopTracking();
        }
    }

    /** @return whether the work spec has this constraint and the current state does not meet it */
    public boolean isConstrained(String workSpecId) {
        // The ids are checked first, so a state never read is not looked at.
        return workSpecIds.contains(workSpecId) && isConstrainedBy(state);
    }

    /** Takes a new state as Android reported it; it is applied on the main thread. */
    protected void setState(T newState) {
        // Android may report on any thread; the change is applied and reported on the main thread.
        taskExecutor.getMainThreadExecutor().execute(() -> {
            T old = state;
            state = newState;
            // Only a change of the constraint is reported, not every change of the state.
            if (old == null || isConstrainedBy(old) != isConstrainedBy(newState)) {
                // A null old state always reports.
                report();
            }
        });
    }

    private void report() {
        // Both are read once, so one report uses a single list and listener even if replace runs
        // at the same time.
        List<String> ids = workSpecIds;
        Listener current = listener;
        // Nothing to tell without ids or without a listener.
        if (ids.isEmpty() || current == null) {
            return;
        }
        if (isConstrainedBy(state)) {
            current.onConstraintsNotMet(ids);
        } else {
            current.onConstraintsMet(ids);
        }
    }
}
