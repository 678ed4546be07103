package tracking;

/** Passed through AdLoadStarter to the ad load task; holds nothing of its own. */
public class TrackingEvents {
}
