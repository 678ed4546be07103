package creative;

/** Settings of a creative. */
public class CreativeSettings {
    /**
     * Read when the movie ends to choose among nothing, replay or loop.
     */
    public CreativeKind kind;
}
