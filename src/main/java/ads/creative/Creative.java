package ads.creative;

import ads.asset.CreativeAssets;
import ads.layout.AdMedia;
import ads.layout.Layout;
import creative.AssetGroup;
import creative.CreativeSettings;

/**
 * The creative chosen for a slot. A slot's KeyIndex points at index; the playability check
 * compares creativeId with it, so the two are the same number.
 */
public class Creative {
    /**
     * Must equal the index the slot's KeyIndex points at, since the playability check compares the
     * two.
     */
    public int creativeId;
    /**
     * Boxed, so it may be null, while creativeId always holds a number.
     */
    public Integer index;
    public String primaryUrl;
    public String secondaryUrl;
    public Layout layout;
    public CreativeAssets assets;
    /** What happens when the movie ends (PlayerCallbacks). */
    public CreativeSettings settings;
    /** The overlay frame drawn over the inline movie. */
    public AssetGroup content;
    /** How the movie is shown inline and full screen. */
    public AdMedia video;
}
