package config;

import java.util.List;

import ads.model.CacheKey;

/** An HTML asset: its page, viewport width and the cached files it refers to. */
public class ResourceBundle {
    public int viewportWidth;
    public String html;
    /**
     * Cached files the page needs, each found by its key.
     */
    public List<CacheKey> resources;
}
