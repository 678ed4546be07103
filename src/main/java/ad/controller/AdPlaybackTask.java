package ad.controller;

import android.app.Activity;

import ads.creative.Creative;
import app.playback.PlaybackSession;

/**
 * Shows a loaded ad full screen: its AdViewController in the dialog over the activity, starting
 * with the playing layout. The surface moves through the controller's own container holder, so
 * leaving full screen can put it back inline.
 */
public class AdPlaybackTask extends AdCallback {
    public final AdController controller;
    public final Activity activity;
    public final AdSurface surface;
    public final PlaybackSession session;
    public final Creative creative;
    /** Where the movie was when show was called. */
    public final int prevTime;

    public AdPlaybackTask(AdController controller, Activity activity, AdSurface surface, PlaybackSession session, Creative creative,
                          int prevTime) {
        this.controller = controller;
        this.activity = activity;
        this.surface = surface;
        this.session = session;
        this.creative = creative;
        this.prevTime = prevTime;
    }

    @Override
    public void runTask() {
        AdViewController host = new AdViewController(activity, surface, controller, session, creative.video, controller.containerHolder,
                controller, controller.environment);
        // Stored before the dialog shows, so the controller already reaches its full-screen host
        // while the dialog is up.
        controller.fullscreenHost = host;
        host.adDialog.show();
        host.showInlineBanner();
        // Done last, once the surface is in the dialog: goes back to where the movie was when show
        // was called.
        surface.seekTo(prevTime);
    }
}
