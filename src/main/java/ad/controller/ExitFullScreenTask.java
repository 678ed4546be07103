package ad.controller;

import app.playback.PlaybackSession;

/** Puts the surface back in the inline overlay after full screen, unless the ad has changed meanwhile. */
public class ExitFullScreenTask extends AdCallback {
    public final AdController controller;
    public final AdSurface surface;
    public final PlaybackSession session;

    public ExitFullScreenTask(AdController controller, AdSurface surface, PlaybackSession session) {
        this.controller = controller;
        this.surface = surface;
        this.session = session;
    }

    @Override
    public void runTask() {
        // Surface and session are compared by identity, so any new object counts as a changed ad,
        // even an equal one. With no overlay view there is nothing to attach.
        if (controller.overlayView == null || controller.adView.get() != surface || controller.adData.get() != session) {
            return;
        }
        controller.containerHolder.attach(controller.overlayView);
    }
}
