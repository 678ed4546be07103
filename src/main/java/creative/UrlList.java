package creative;

import java.util.List;

import ads.model.CacheKey;

/** A horizontally scrolling strip of images. */
public class UrlList {
    public String backgroundColor;
    /**
     * Shown in list order in one horizontal strip over backgroundColor.
     */
    public List<CacheKey> images;
}
