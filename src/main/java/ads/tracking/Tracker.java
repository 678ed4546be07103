package ads.tracking;

/** Kept by AdStore; holds nothing of its own. */
public class Tracker {
}
