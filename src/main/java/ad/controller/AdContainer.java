package ad.controller;

/** An overlay that can host the ad's movie view (see AdContainerHolder). */
public interface AdContainer {
}
