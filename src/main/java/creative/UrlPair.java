package creative;

import ads.model.CacheKey;

/** A progress bar drawn with two images: the track and the part already played. */
public class UrlPair {
    public CacheKey backgroundKey;
    /**
     * Drawn over the track, covering the share of the movie already played.
     */
    public CacheKey progressKey;
}
