package ads.core;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model.AdGroup;
import app.model.AdItem;
import app.model.ShowInformationCallback;
import app.model.ShowPolicy;
import app.model.ShowType;
import app.playback.SessionConfig;
import util.ReadResult;

/**
 * Asks the ad server whether to show an ad for a load request, on the thread that runs it. The
 * request (the slot and the cached ads that may play) is posted as JSON to "check" on the stats
 * endpoint's server; the reply {"mode": ShowPolicy code, "ads": [{"showType": ShowType code,
 * "adId": id}]} goes to the callback as an AdGroup. Items that carry a new ad instead of a cached
 * ad's id are left out: reading a whole ad is the ad load task's parser's work.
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
        String url = Uri.parse(senders.statsConfig.url).buildUpon().path("check").build().toString();
        ReadResult<String> reply;
        try {
            JSONObject body = new JSONObject();
            body.put("requestId", request.sessionInfo.requestId);
            body.put("appId", request.sessionInfo.appId);
            body.put("slotId", request.sessionInfo.slotId);
            body.put("adFlag", request.sessionInfo.adFlag);
            JSONArray cached = new JSONArray();
            for (CachedAd candidate : request.sources) {
                if (candidate.loadable) {
                    cached.put(candidate.entry.ad.adId);
                }
            }
            body.put("cachedAdIds", cached);
            reply = senders.client.post(url, body.toString());
        } catch (JSONException e) {
            reply = ReadResult.failure(new ErrorInfo(ErrorCode.AD_CHECK_NETWORK_ERROR, e));
        }
        if (!reply.success) {
            callback.onError(new ErrorInfo(ErrorCode.AD_CHECK_NETWORK_ERROR, null, null, reply.error));
            return;
        }
        AdGroup group;
        try {
            JSONObject json = new JSONObject(reply.value);
            ShowPolicy mode = ShowPolicy.fromCode(json.getInt("mode"));
            List<AdItem> ads = new ArrayList<>();
            JSONArray items = json.optJSONArray("ads");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (ShowType.fromCode(item.getInt("showType")) == ShowType.SHOW_CACHED_AD) {
                    ads.add(new AdItem(ShowType.SHOW_CACHED_AD, null, item.getString("adId")));
                }
            }
            if (mode == null) {
                throw new JSONException("unknown mode " + json.get("mode"));
            }
            group = new AdGroup(mode, ads);
        } catch (JSONException e) {
            callback.onError(new ErrorInfo(ErrorCode.AD_CHECK_NETWORK_ERROR, "bad check reply", e, null));
            return;
        }
        callback.handleShowInformation(group);
    }
}
