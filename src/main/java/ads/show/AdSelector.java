/*
 * Chooses one cached ad for a request and reserves a session for it. After a random suppression
 * check, sources are filtered and then drawn by weight, one at a time, until the session limiter
 * returns a descriptor. If none is acquired, an error waiting in the shared ErrorHolder is
 * reported once; otherwise a no-cached-ad error is returned.
 */
package ads.show;

import java.util.ArrayList;
import java.util.Random;

import ad.controller.AdFlag;
import ads.core.AdPlayability;
import ads.core.CacheLevel;
import ads.core.CachedAd;
import ads.core.ErrorCode;
import ads.core.ErrorHolder;
import ads.core.ErrorInfo;
import ads.model.AdResponse;
import app.playback.SessionConfig;
import app.playback.SessionDescriptor;
import app.playback.TrackHolder;
import app.playback.SessionLimiter;
import util.ReadResult;

public class AdSelector {
    public final AdPlayability adValidator;
    public final SessionLimiter sessionLimiter;
    public final ErrorHolder errorHolder;
    public final Random random;

    public AdSelector(AdPlayability adPlayability, SessionLimiter sessionLimiter, Random random, ErrorHolder errorHolder) {
        this.adValidator = adPlayability;
        this.sessionLimiter = sessionLimiter;
        this.random = random;
        this.errorHolder = errorHolder;
    }

    public ReadResult<SessionDescriptor> selectAd(SessionConfig sessionConfig) {
        TrackHolder slotRequest = sessionConfig.slotRequest;
        // nextDouble lies in [0, 1), so a rate of 0 never suppresses, a rate of 1 or more always
        // does, and 0.25 suppresses about one call in four.
        if (this.random.nextDouble() < sessionConfig.timing.suppressionRate) {
            return ReadResult.failure(new ErrorInfo(ErrorCode.SUPPRESSED));
        }
        ArrayList<CachedAd> candidates = new ArrayList<>();
        for (CachedAd cachedAd : sessionConfig.sources) {
            AdPlayability adPlayability = this.adValidator;
            String slotId = slotRequest.slotId;
            AdFlag adFlag = slotRequest.adFlag;
            long requestTimeMillis = sessionConfig.requestTimeMillis;
            AdResponse adResponse = cachedAd.entry.ad;
            // A source is kept only if all of these hold: it is playable for the slot; delayMs is
            // at least the request time; the slot is absent from impressionUrls; when clickUrls
            // exists it contains the slot; weight is positive; the cache level is COMPLETE or
            // ENOUGH; and availableFrom is not after the request time.
            if (adPlayability.isPlayable(adResponse, slotId, adFlag) && adResponse.delayMs >= requestTimeMillis && ((adResponse.impressionUrls == null || !adResponse.impressionUrls.contains(slotId)) && ((adResponse.clickUrls == null || adResponse.clickUrls.contains(slotId)) && cachedAd.weight > 0 && ((cachedAd.entry.cacheLevel == CacheLevel.COMPLETE || cachedAd.entry.cacheLevel == CacheLevel.ENOUGH) && cachedAd.availableFrom <= requestTimeMillis)))) {
                candidates.add(cachedAd);
            }
        }
        // Pick candidates at random, weighted by each one's weight, until one can be acquired
        while (!candidates.isEmpty()) {
            int size = candidates.size();
            double[] offsets = new double[size];
            int i = 0;
            double total = 0.0d;
            for (CachedAd candidate : candidates) {
                offsets[i] = total;
                total += candidate.weight;
                i++;
            }
            double draw = this.random.nextDouble() * total;
            // offsets holds each candidate's start on a line of length total. Weights 2, 3, 5 give
            // offsets 0, 2, 5 and a total of 10, so a draw of 3 stops at upper 2 and picks index
            // 1. A draw of 6.1 matches no interval and ends at size, picking the last candidate.
            int upper = 0;
            while (true) {
                upper++;
                if (upper >= size || (offsets[upper - 1] <= draw && draw < offsets[upper])) {
                    break;
                }
            }
            int chosen = upper - 1;
            // The candidate is removed even if acquire fails, so each one is tried once and the
            // loop ends.
            CachedAd selected = candidates.remove(chosen);
            SessionDescriptor acquire = this.sessionLimiter.acquire(selected.entry.ad);
            if (acquire != null) {
                return ReadResult.success(acquire);
            }
        }
        ErrorInfo errorInfo = null;
        // Clearing the error under the lock hands a stored error to only one caller.
        synchronized (errorHolder.lock) {
            if (errorHolder.error != null) {
                errorInfo = errorHolder.error;
                errorHolder.error = null;
            }
        }
        if (errorInfo == null) {
            errorInfo = new ErrorInfo(ErrorCode.NO_CACHED_AD);
        }
        return ReadResult.failure(errorInfo);
    }
}
