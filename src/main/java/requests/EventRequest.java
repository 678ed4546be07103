package requests;

import org.json.JSONException;
import org.json.JSONObject;

import stats.AdEvent;

/** Posts one stats event as a JSON object to the stats endpoint. */
public class EventRequest implements Runnable {
    public final AdEvent event;
    public final EndpointConfig config;
    public final HttpClient client;

    public EventRequest(AdEvent event, EndpointConfig config, HttpClient client) {
        this.event = event;
        this.config = config;
        this.client = client;
    }

    @Override
    public void run() {
        try {
            // The event is read when the request runs on the executor, not when it is queued.
            client.post(config.url, toJson(event).toString());
        } catch (JSONException e) {
            // a value JSON can't hold (NaN progress): the event is dropped
        }
    }

    /** The event's fields under their names; the ad and the request by their ids. */
    static JSONObject toJson(AdEvent event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", event.kind);
        json.put("mode", event.mode);
        json.put("position", event.position);
        json.put("loadTimestamp", event.loadTimestamp);
        json.put("progress", event.progress);
        json.put("cached", event.cached);
        json.put("skipTracking", event.skipTracking);
        // Shares putAd with error reports so both carry the same id keys.
        ErrorRequest.putAd(json, event.info, event.request, event.settings);
        if (event.creative != null) {
            json.put("creativeId", event.creative.creativeId);
        }
        if (event.extras != null) {
            // Extras are nested under their own key instead of being merged into the event's keys.
            json.put("extras", new JSONObject(event.extras));
        }
        return json;
    }
}
