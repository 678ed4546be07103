package ad.controller;

import android.content.Context;
import android.widget.FrameLayout;

import ads.core.FiveAdHolder;
import ads.model.AdResponse;
import app.playback.PlaybackSession;

/**
 * The view of a native ad: a frame holding the ad's overlay, loaded as an inline slot. Its texts
 * come from the loaded ad and are null before it loads.
 */
public class AdHolderView extends FrameLayout {
    public final FiveAdHolder holder;
    public final BannerAdLoader loader;

    /**
     * @param slotId the slot to load
     * @param page not used by the view
     * @param autoPlay whether the movie starts by itself once visible, else on startPlayback
     * @param autoLoad whether loading starts at once
     */
    public AdHolderView(Context context, String slotId, FiveAdHolder holder, int page, boolean autoPlay, boolean autoLoad) {
        super(context);
        this.holder = holder;
        this.loader = new BannerAdLoader(context, slotId, holder, this, false, autoPlay);
        if (autoLoad) {
            loader.controller.loadAd(true);
        }
    }

    private AdResponse loadedAd() {
        // Null until a load has finished, so every text getter returns null before then.
        PlaybackSession session = loader.controller.adData.get();
        return session == null ? null : session.descriptor;
    }

    public String getAdTitle() {
        AdResponse ad = loadedAd();
        return ad == null ? null : ad.headline;
    }

    public String getAdvertiserName() {
        AdResponse ad = loadedAd();
        return ad == null ? null : ad.brandName;
    }

    public String getButtonText() {
        AdResponse ad = loadedAd();
        return ad == null ? null : ad.callToAction;
    }

    public String getDescriptionText() {
        AdResponse ad = loadedAd();
        return ad == null ? null : ad.body;
    }

    /** Lets the movie play: lifts a hold and the wait for startPlayback of a slot without autoplay. */
    public void startPlayback() {
        AdSurface surface = loader.controller.adView.get();
        // Only a movie view can be unblocked. With no view yet, or any other kind, the call does
        // nothing.
        if (surface instanceof PlayerCallbacks) {
            ((PlayerCallbacks) surface).autoPlayBlocked = false;
            loader.controller.setPaused(false);
            surface.updatePlayback();
        }
    }

    public void setLoadListener(AdLoadListener listener) {
        // Replaces any earlier listener on the holder.
        holder.loaderRef.set(listener);
    }

    public void setViewEventListener(AdViewEventListener listener) {
        holder.listenerRef.set(listener);
    }
}
