/*
 * Acts on the server's show decision for a request. Modes 0 and 1 report a fixed error, mode 2
 * walks the returned ads in order, and any other mode does nothing. For each ad it checks that the
 * ad can be played, either fresh or from the request's cached sources, then asks the session
 * limiter for a descriptor. The first success is posted to the main thread as an AdLoadRunnable;
 * otherwise the last error seen is posted.
 */
package ads.show;

import java.util.List;

import ads.core.CacheLevel;
import ads.core.CachedAd;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.core.TrackFormats;
import ads.model.AdResponse;
import app.model.AdGroup;
import app.model.AdItem;
import app.model.ShowInformationCallback;
import app.playback.SessionConfig;
import app.playback.SessionDescriptor;
import app.playback.TrackHolder;
import util.ReadResult;

public class ShowInformationHandler implements ShowInformationCallback {
    public final AdController controller;
    public final TrackFormats listener;
    public final SessionConfig request;

    public ShowInformationHandler(AdController adController, TrackFormats trackFormats, SessionConfig sessionConfig) {
        this.controller = adController;
        this.listener = trackFormats;
        this.request = sessionConfig;
    }

    @Override
    public void handleShowInformation(AdGroup adGroup) {
        int ordinal = adGroup.mode.ordinal();
        ErrorInfo errorInfo = null;
        // These checks follow the declaration order of the mode enum, so reordering its constants
        // changes which branch runs.
        if (ordinal == 0) {
            AdController.notifyError(this.controller, new ErrorInfo(ErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD), this.listener);
            return;
        }
        if (ordinal == 1) {
            AdController.notifyError(this.controller, new ErrorInfo(ErrorCode.AD_CHECK_ERROR_SUPPRESSED), this.listener);
            return;
        }
        if (ordinal != 2) {
            return;
        }
        AdController adController = this.controller;
        List<AdItem> list = adGroup.ads;
        SessionConfig sessionConfig = this.request;
        TrackFormats trackFormats = this.listener;
        for (AdItem item : list) {
            ReadResult<AdResponse> adResponseIfPlayable;
            int typeOrdinal = item.showType.ordinal();
            if (typeOrdinal == 0) {
                TrackHolder slotRequest = sessionConfig.slotRequest;
                if (adController.adValidator.canPlay(item.adData, slotRequest.slotId, slotRequest.adFlag, CacheLevel.NEVER, sessionConfig.requestTimeMillis)) {
                    adResponseIfPlayable = ReadResult.success(item.adData);
                } else {
                    adResponseIfPlayable = ReadResult.failure(new ErrorInfo(ErrorCode.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE));
                }
            } else if (typeOrdinal == 1) {
                // Find the cached ad with the requested id among the request's sources
                String cachedAdId = item.adId;
                // The first source whose ad id matches wins; a null item.adId throws
                // NullPointerException here.
                CachedAd cachedAd = null;
                for (CachedAd candidate : sessionConfig.sources) {
                    if (cachedAdId.equals(candidate.entry.ad.adId)) {
                        cachedAd = candidate;
                        break;
                    }
                }
                if (cachedAd == null) {
                    adResponseIfPlayable = ReadResult.failure(new ErrorInfo(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND));
                } else if (cachedAd.loadable) {
                    adResponseIfPlayable = ReadResult.success(cachedAd.entry.ad);
                } else {
                    adResponseIfPlayable = ReadResult.failure(new ErrorInfo(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED));
                }
            } else {
                // An unknown show type escapes this callback as an exception, and the listener
                // gets no callback for it.
                throw new RuntimeException("Unknown ShowInformationType!");
            }
            // A failed item only records its error, so a later item may still succeed; later
            // errors overwrite earlier ones.
            if (!adResponseIfPlayable.success) {
                errorInfo = adResponseIfPlayable.error;
                continue;
            }
            SessionDescriptor acquire = adController.sessionLimiter.acquire(adResponseIfPlayable.value);
            if (acquire != null) {
                adController.mainHandler.post(new AdLoadRunnable(adController, acquire, sessionConfig, trackFormats));
                return;
            }
            // The limiter returned null, so this error is kept and the next item is tried.
            errorInfo = new ErrorInfo(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
        }
        // errorInfo is still null only when the list was empty, because every pass of the loop
        // either sets it, returns or throws.
        if (errorInfo != null) {
            adController.mainHandler.post(new ErrorCallbackRunnable(adController, trackFormats, errorInfo));
        } else {
            errorInfo = new ErrorInfo(ErrorCode.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY);
            adController.mainHandler.post(new ErrorCallbackRunnable(adController, trackFormats, errorInfo));
        }
    }

    /**
     * Request errors go through AdController so they too reach the listener on the main thread.
     */
    @Override
    public void onError(ErrorInfo errorInfo) {
        AdController.notifyError(this.controller, errorInfo, this.listener);
    }
}
