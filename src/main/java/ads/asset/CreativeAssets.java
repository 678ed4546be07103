package ads.asset;

/** A creative's assets; once set, both groups must be set. */
public class CreativeAssets {
    public DisplayAssets displayAssets;
    /**
     * Must be set whenever displayAssets is set.
     */
    public VideoAssets videoAssets;
}
