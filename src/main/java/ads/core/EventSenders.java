package ads.core;

import requests.EndpointConfig;
import requests.HttpClient;
import requests.RequestQueue;

/** The queues that send an ad's beacons, stats events and error reports, and their endpoints. */
public class EventSenders {
    /**
     * Beacons, such as the BEACON click action in RedirectTask, go through this queue.
     */
    public final RequestQueue beaconQueue;
    public final RequestQueue eventQueue;
    public final HttpClient client;
    /**
     * AdCheckTask derives its check URL from this endpoint, so moving it moves the check too.
     */
    public final EndpointConfig statsConfig;
    public final EndpointConfig errorConfig;

    public EventSenders(RequestQueue beaconQueue, RequestQueue eventQueue, HttpClient client, EndpointConfig statsConfig,
                        EndpointConfig errorConfig) {
        this.beaconQueue = beaconQueue;
        this.eventQueue = eventQueue;
        this.client = client;
        this.statsConfig = statsConfig;
        this.errorConfig = errorConfig;
    }
}
