package ads.model;

/**
 * Represents a required resource by a cacheable ad. This includes specifying whether or not the ad
 * uses a permanent or temporary slot in the cache.
 */
public class CacheKey {

    public final String url;

    public final String mimeType;

    // set when a mime type is given
    public final boolean isPermanent;

    //width x height of media
    public final int width;
    public final int height;

    // the resource's name in an HTML asset ({{resource:id}}); set by the parser, not part of equals
    public String id;

    /**
     * @param url the url of resource
     * @param mimeType  the mimeType of resource
     * @param width width of resource
     * @param height height of resource
     */
    public CacheKey(String url, String mimeType, int width, int height){
        this.url = url;
        this.mimeType = mimeType;
        // Permanence depends only on mimeType. Any non-null mimeType makes the key permanent.
        isPermanent = (mimeType!=null);
        this.width = width;
        this.height = height;
    }

    public static CacheKey ofUrl(String url) {
        // A bare URL has no mime type, so the key is never permanent, and its width and height are
        // 0.
        return new CacheKey(url, null, 0, 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Resource{");
        sb.append(", url='" + this.url + '\'');
        sb.append(", isPermanent=" + this.isPermanent);
        sb.append(", width=" + this.width);
        sb.append(", height=" + this.height);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        // url must be non-null here and in hashCode. Two null mimeTypes count as equal.
        // isPermanent follows from mimeType, so comparing it adds no further condition.
        return this.url.equals(other.url)
                && (this.mimeType == null && other.mimeType == null
                || this.mimeType != null && other.mimeType != null && this.mimeType.equals(other.mimeType))
                && this.isPermanent == other.isPermanent
                && this.width == other.width
                && this.height == other.height;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so keys that are equal also hash alike.
        int result = 31 + url.hashCode();
        result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
        result = 31 * result + (isPermanent ? 1 : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
