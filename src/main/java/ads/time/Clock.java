package ads.time;

/** Kept by AdStore; holds nothing of its own. */
public class Clock {
}
