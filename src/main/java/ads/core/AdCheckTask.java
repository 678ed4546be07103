package ads.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.AdGroup;
import app.model.AdItem;
import app.model.ShowInformationCallback;
import app.playback.SessionConfig;
import app.playback.TrackHolder;
import requests.WireFormat;
import util.ReadResult;

/**
 * Asks the ad server whether to show an ad for one load, on the thread that runs it. The request
 * goes to "check" beside the stats endpoint (under the server URL's path) and posts the slot (TrackHolder's requestId, appId, slotId and adFlag) and the ids of the cached ads
 * that could play ("cachedAdIds"); the reply is an AdGroup in the wire format. The callback gets
 * the AdGroup (no "ads" is none), or an AD_CHECK_NETWORK_ERROR when the server can't be reached
 * and an AD_CHECK_INVALID_RESPONSE when its reply can't be read; both are network errors.
 */
public class AdCheckTask implements Runnable {
    public final EventSenders senders;
    public final SessionConfig request;
    public final ShowInformationCallback callback;

    public AdCheckTask(EventSenders senders, SessionConfig request, ShowInformationCallback callback) {
        this.senders = senders;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        String stats = senders.statsConfig.url;
        // Swaps the last path segment for "check". E.g. a/b/stats gives a/b/check. With no slash
        // at all, the URL is just "check".
        String url = stats.substring(0, stats.lastIndexOf('/') + 1) + "check";
        TrackHolder slot = request.slotRequest;
        List<String> cached = new ArrayList<>();
        for (CachedAd candidate : request.sources) {
            // Only candidates that passed the playability check are reported as cached.
            if (candidate.loadable) {
                cached.add(candidate.entry.ad.adId);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("requestId", slot.requestId);
        body.put("appId", slot.appId);
        body.put("slotId", slot.slotId);
        // Sent as the enum constant's name, so renaming a constant changes the request.
        body.put("adFlag", slot.adFlag.name());
        // Sent even when empty, as [].
        body.put("cachedAdIds", new JSONArray(cached));
        ReadResult<String> reply = senders.client.post(url, new JSONObject(body).toString());
        if (!reply.success) {
            // No parse is tried after a failed post; the error carries the URL and the client's
            // error.
            callback.onError(new ErrorInfo(ErrorCode.AD_CHECK_NETWORK_ERROR, url, null, reply.error));
            return;
        }
        AdGroup group;
        try {
            group = WireFormat.parseShowCheck(reply.value);
            // A reply without a mode counts as unreadable, like malformed JSON.
            if (group.mode == null) {
                throw new JSONException("no mode");
            }
            if (group.ads == null) {
                // The callback gets an empty list rather than null ads.
                group = new AdGroup(group.mode, new ArrayList<AdItem>());
            }
        } catch (JSONException e) {
            // Only JSONException is caught; a missing mode is thrown as one, so it lands here too.
            callback.onError(new ErrorInfo(ErrorCode.AD_CHECK_INVALID_RESPONSE, url, e, null));
            return;
        }
        // Each return path fires one callback; this is the success one.
        callback.handleShowInformation(group);
    }
}
