package creative;

import java.util.List;

import ads.model.CacheKey;

/** A slideshow: its images, shown intervalMs apart, once or in a loop. */
public class ResourceList {
    public List<CacheKey> images;
    public boolean loop;
    /**
     * Gap between two images in ms; for example, 3000 shows a new image every 3 s.
     */
    public long intervalMs;
}
