package ads.core;

/** Passed through AdLoadStarter to the ad load task; holds nothing of its own. */
public class AdEventSink {
}
