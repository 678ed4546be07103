package ads.asset;

/** A playable asset: its media and the dynamic source it loads. */
public class PlayableAsset {
    public MediaRef media;
    /**
     * A second cached file, kept apart from the playable's media.
     */
    public MediaRef dynamicSource;
}
