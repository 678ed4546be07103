/*
 * A Runnable that lets the screen turn off, hides the loading spinner and freezes the current
 * frame into the screenshot view, in that order.
 */
package app.ui2;

public class ScreenshotTask implements Runnable {

    public final PlaybackEvents controller;

    public ScreenshotTask(PlaybackEvents controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        PlaybackEvents.allowScreenOff(controller);
        PlaybackEvents.hideLoading(controller);
        PlaybackEvents.takeScreenshot(controller);
    }
}
