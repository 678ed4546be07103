package creative;

import ads.model.CacheKey;
import config.ColorScheme;
import config.ResourceBundle;

/** What an asset shows; type says which of the other fields is set. */
public class AssetContent {
    /**
     * Check type before reading a field; only the matching one is set.
     */
    public AssetType type;
    public TextElement text;
    public CacheKey image;
    public ResourceBundle html;
    public ResourceList slideshow;
    public UrlPair progressImage;
    public ColorScheme countdown;
    public UrlList urlList;
    public MovieAsset movie;

    /** The movie slot. */
    public static AssetContent create(MovieAsset movie) {
        AssetContent content = new AssetContent();
        content.type = AssetType.MOVIE;
        content.movie = movie;
        return content;
    }
}
