package ads.target;

import java.util.List;

/** A tracking target of an ad and the beacon URLs fetched once it is reached. */
public class Target {
    /**
     * Matched to its extensions by TargetId equality, not by identity.
     */
    public TargetId targetId;
    public List<String> urls;
}
