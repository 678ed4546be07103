/*
 * Each time the system UI visibility changes, the immersive full-screen flags are set again on the
 * window's decor view. The incoming visibility value is never read.
 */
package app.ui2;

import android.view.View;
import android.view.Window;

public class ImmersiveUiListener implements View.OnSystemUiVisibilityChangeListener {

    public final Window window;

    public ImmersiveUiListener(AdDialog adDialog, Window window) {
        this.window = window;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Hide the system bars again whenever they are shown.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
