/*
 * A tracker, reaching its cached file through its media reference.
 */
package ads.asset;

public class TrackerRef {
    public MediaRef media;
}
