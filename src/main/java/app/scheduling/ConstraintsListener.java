package app.scheduling;

import java.util.List;

/**
 * Told by a {@link ConstraintsTracker} which work specs meet all their constraints and which no
 * longer do.
 */
public interface ConstraintsListener {

    /** Called with the ids of the work specs that now meet every one of their constraints. */
    void onConstraintsMet(List<String> workSpecIds);

    /** Called with the ids of the work specs of which at least one constraint is not met. */
    void onConstraintsNotMet(List<String> workSpecIds);
}
