package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Display cutout insets and connectivity for the ad banner.
 */
public class AppUtils {
    /**
     * True on API 28 and above unless the window's insets, once known, show no display cutout.
     */
    public static boolean needsInsetAdjustment(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Before the insets are known they are null, and that counts as needing adjustment.
        return insets == null || insets.getDisplayCutout() != null;
    }

    public static boolean areInsetsReady(Activity activity) {
        // Null until the decor view is attached to a window.
        return activity.getWindow().getDecorView().getRootWindowInsets() != null;
    }

    /**
     * The cutout's safe insets in pixels as {left, right, bottom, top}; all 0 without a cutout.
     */
    public static int[] getInsets(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return new int[4];
        }
        // The order is left, right, bottom, top, not Android's usual left, top, right, bottom.
        return new int[] {cutout.getSafeInsetLeft(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom(), cutout.getSafeInsetTop()};
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as not connected.
        return info != null && info.isConnected();
    }
}
