package tracking;

/** One beacon URL, fetched when its milestone is reached. */
public class Beacon {
    /**
     * Both fields start null until filled in.
     */
    public Milestone event;
    public String url;
}
