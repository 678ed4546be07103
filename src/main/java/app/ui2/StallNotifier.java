/*
 * A Runnable that lets the screen turn off, freezes the current frame into the screenshot view and
 * shows the loading spinner over it.
 */
package app.ui2;

import android.view.View;

public class StallNotifier implements Runnable {

    public final PlaybackEvents controller;

    @Override
    public void run() {
        PlaybackEvents.allowScreenOff(controller);
        PlaybackEvents.takeScreenshot(controller);
        controller.loadingView.setVisibility(View.VISIBLE);
    }

    public StallNotifier(PlaybackEvents controller) {
        this.controller = controller;
    }
}
