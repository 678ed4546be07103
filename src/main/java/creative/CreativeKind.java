package creative;

/** What happens when the movie ends: nothing, a replay with its events, or a silent loop. */
public enum CreativeKind {
    NONE,
    REPLAY,
    /**
     * LOOP replays silently, without sending the movie events again.
     */
    LOOP
}
