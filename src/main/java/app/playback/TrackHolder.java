package app.playback;

import ad.controller.AdFlag;

/** One load request for a slot: its id, the app, the slot, the ad format and two options. */
public class TrackHolder {
    /**
     * Every field is final, so a holder never changes once built.
     */
    public final String requestId;
    public final String appId;
    public final String slotId;
    public final AdFlag adFlag;
    public final boolean requiresFeature;
    public final boolean autoPlay;

    public TrackHolder(String requestId, String appId, String slotId, AdFlag adFlag,
                       boolean requiresFeature, boolean autoPlay) {
        this.requestId = requestId;
        this.appId = appId;
        this.slotId = slotId;
        this.adFlag = adFlag;
        this.requiresFeature = requiresFeature;
        this.autoPlay = autoPlay;
    }
}
