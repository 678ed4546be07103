package ad.controller;

/** Starts a new fetch of the ad list and config from the ad server. */
public interface ConfigUpdater {
    /**
     * Returns nothing, so a caller cannot tell whether the fetch worked.
     */
    void update();
}
