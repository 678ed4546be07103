package ads.core;

/** The advertising id (null when unknown) and whether the user limits ad tracking. */
public class AdvertisingIdInfo {
    public final String id;
    /**
     * Independent of id; it can be true while id is null.
     */
    public final boolean limitAdTracking;

    public AdvertisingIdInfo(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }
}
