/*
 * A Runnable that lets the screen turn off and then freezes the current video frame into the
 * screenshot view.
 */
package app.ui2;

public class CompleteNotifier implements Runnable {

    public final PlaybackEvents controller;

    public CompleteNotifier(PlaybackEvents controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        PlaybackEvents.allowScreenOff(controller);
        PlaybackEvents.takeScreenshot(controller);
    }
}
