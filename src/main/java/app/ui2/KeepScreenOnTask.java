/*
 * A Runnable that keeps the root view's screen on and hides the loading spinner, but leaves any
 * screenshot showing.
 */
package app.ui2;

public class KeepScreenOnTask implements Runnable {

    public final PlaybackEvents controller;

    public KeepScreenOnTask(PlaybackEvents controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.rootView.setKeepScreenOn(true);
        PlaybackEvents.hideLoading(controller);
    }
}
