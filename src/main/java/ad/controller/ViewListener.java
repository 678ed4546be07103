package ad.controller;

/** The controller behind an ad view. */
public interface ViewListener {
    /**
     * Tells the controller behind the view that the view was detached.
     */
    void notifyViewDetached();
}
