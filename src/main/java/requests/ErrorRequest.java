package requests;

import org.json.JSONException;
import org.json.JSONObject;

import ads.model.AdResponse;
import app.playback.TrackHolder;
import settings.Settings;
import stats.AdError;

/** Posts one error report as a JSON object to the error endpoint, else to the stats endpoint. */
public class ErrorRequest implements Runnable {
    public final AdError error;
    public final EndpointConfig statsConfig;
    public final HttpClient client;
    public final EndpointConfig errorConfig;

    public ErrorRequest(AdError error, EndpointConfig statsConfig, HttpClient client, EndpointConfig errorConfig) {
        this.error = error;
        this.statsConfig = statsConfig;
        this.client = client;
        this.errorConfig = errorConfig;
    }

    @Override
    public void run() {
        EndpointConfig config = errorConfig != null ? errorConfig : statsConfig;
        try {
            JSONObject json = new JSONObject();
            json.put("code", error.error.code);
            json.put("errorType", error.error.getRootErrorCode());
            json.put("message", error.error.describe());
            json.put("position", error.position);
            // The ad comes from the session's descriptor; without a session the ad ids are left
            // out.
            putAd(json, error.session != null ? error.session.descriptor : null, error.request, error.settings);
            // The result of the post is ignored, so a failed report is not retried.
            client.post(config.url, json.toString());
        } catch (JSONException e) {
            // nothing JSON can't hold is put above
        }
    }

    /** The ids of the ad (when there is one) and of the request, and the sound settings; enums by name, nulls left out. */
    static void putAd(JSONObject json, AdResponse ad, TrackHolder request, Settings settings) throws JSONException {
        // JSONObject.put with a null value removes the key, so null ids leave no entry.
        if (ad != null) {
            json.put("adId", ad.adId);
            json.put("ccId", ad.ccId == null ? null : ad.ccId.toKey());
        }
        // The request and settings parts are independent; each is written only when present.
        if (request != null) {
            json.put("requestId", request.requestId);
            json.put("appId", request.appId);
            json.put("slotId", request.slotId);
            json.put("adFlag", request.adFlag);
        }
        if (settings != null) {
            json.put("userMode", settings.userMode);
            json.put("slotMode", settings.slotMode);
        }
    }
}
