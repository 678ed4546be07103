package ads.core;

/** Kept by the ad loader; it holds nothing yet. */
public class AdCache {
}
