/*
 * Builds a full-screen translucent dialog around an ad view container and calls back into the
 * host, which the dialog code casts to AdViewController. When the dialog window attaches, the host
 * recomputes its insets and sends the surface's current position to whichever inline and
 * full-screen views exist. Pressing back or dismissing asks the host to close full screen, and any
 * exception goes to CrashReporter. show() wraps the container in a colored content layout and
 * turns on immersive mode.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.FrameLayout;

import ad.controller.AdFlag;
import ad.controller.AdViewController;
import ad.controller.CrashReporter;

public class AdDialog {

    public interface DialogHost {

    }

    public final FrameLayout container;
    public final FrameLayout contentLayout;
    public final Dialog dialog;

    public final DialogHost host;

    /**
     * Only builds views and the dialog, and nothing appears until show(). The source must be an
     * AdViewController, because each callback casts it.
     */
    public AdDialog(Activity activity, DialogHost source, FrameLayout root, int color) {
        host = source;
        contentLayout = new FrameLayout(activity);
        contentLayout.setBackgroundColor(color);
        container = root;
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                AdViewController host = (AdViewController) AdDialog.this.host;
                host.updateLayoutInsets();
                // Brings both progress views in line with playback as soon as the dialog is
                // attached, and either view may be null.
                int progress = host.surface.getCurrentPosition();
                if (host.inlineView != null) {
                    host.inlineView.updateProgress(progress);
                }
                if (host.fullscreenView != null) {
                    host.fullscreenView.updateProgress(progress);
                }
            }

            @Override
            public void onBackPressed() {
                AdViewController host = (AdViewController) AdDialog.this.host;
                try {
                    // Rewarded videos may only be closed once the movie has completed.
                    if (host.adData.slotRequest.adFlag != AdFlag.VIDEO_REWARD || host.surface.isPlaybackCompleted()) {
                        host.closeFullScreen();
                    }
                } catch (Exception e) {
                    CrashReporter.reportError(e);
                }
            }
        };
    }

    /**
     * Shows the dialog with the container filling it. Dismissing it closes full screen, and the
     * system bars are hidden now and whenever they come back.
     */
    public void show() {
        // Call show() once per instance. A second call would add the container to contentLayout
        // again, and Android rejects a view that already has a parent.
        contentLayout.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialog.setContentView(contentLayout);
        dialog.setOnDismissListener(new DialogDismissListener(this));
        Window window = dialog.getWindow();
        ImmersiveUiListener immersiveUiListener = new ImmersiveUiListener(this, window);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(immersiveUiListener);
        // Calling the listener directly with 0 applies the immersive flags before the dialog
        // appears, without waiting for a visibility change.
        immersiveUiListener.onSystemUiVisibilityChange(0);
        dialog.show();
    }

    /**
     * Holds four edge offsets. It is an inner class, so each instance needs an enclosing AdDialog.
     */
    public class Padding {

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Padding(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
