/*
 * Reads device facts from an Android Context: the advertising id and its tracking limit, screen
 * orientation and size, connection type, dp-to-pixel conversion and the Play Services version. The
 * Context passed to the constructor is used by every query, and the user agent is read once at
 * construction. Most lookups report failure by returning null or a failed ReadResult. The
 * exception is fetchAdvertisingId, which throws when it is called on the main thread.
 */
package ads.core;

import ad.controller.AdViewHelper;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import identifier.AdIdClient;
import util.ReadResult;

public class DeviceInfo {
    public static final String TAG = DeviceInfo.class.toString();

    public final Context context;
    public final AdIdClient advertisingIdClient;
    public final String userAgent;

    public DeviceInfo(Context context) {
        this.context = context;
        this.advertisingIdClient = new AdIdClient(context);
        this.userAgent = AdViewHelper.getUserId(context);
    }

    public AdvertisingIdInfo fetchAdvertisingId() {
        AdIdClient client = this.advertisingIdClient;
        // Fetching the advertising id blocks, so the main thread is refused with a
        // RuntimeException; callers must run this on a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }
        // Retry while no info is returned; stop on the first failure.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(client.context);
                if (info != null) {
                    return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
                }
            } catch (Exception e) {
                // Breaking here skips any remaining attempts, so an exception on attempt 1 goes
                // straight to the fallback below.
                break;
            }
        }
        // Fallback after three null results or an exception: there is no id, and tracking is
        // treated as limited.
        return new AdvertisingIdInfo(null, true);
    }

    public Orientation getScreenOrientation() {
        // Other configuration values, such as undefined, fall to the default branch and yield
        // null, so callers must handle null.
        int orientation = this.context.getResources().getConfiguration()
                .orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return Orientation.LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
                return Orientation.PORTRAIT;
            default:
                return null;
        }
    }

    /**
     * Wifi is checked first, so a device with both wifi and mobile data connected reports "1".
     */
    public String getConnectionType() {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiNetwork = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiNetwork != null && wifiNetwork.isAvailable()
                    && wifiNetwork.getDetailedState() == DetailedState.CONNECTED) {
                return "1";
            } else if (mobileNetwork != null && mobileNetwork.isAvailable()
                    && mobileNetwork.getDetailedState() == DetailedState.CONNECTED) {
                return "0";
            }
        } catch (Throwable e) {
            // Ignore
        }
        // Reached when neither network is available and connected, or when any Throwable above was
        // swallowed.
        return null;
    }

    public int dpToPx(int dp) {
        // The float result is truncated toward zero; for example, 10 dp at density 2.75 gives
        // 27.5, which is returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, this.context.getResources().getDisplayMetrics());
    }

    public int getScreenHeight() {
        WindowManager wm = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize reports the full display size, without subtracting system decorations.
        display.getRealSize(screenSize);
        return screenSize.y;
    }

    public int getScreenWidth() {
        WindowManager wm = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // Same real-size query as getScreenHeight, but returns the x dimension.
        display.getRealSize(screenSize);
        return screenSize.x;
    }

    // Version code of the installed Google Play Services package.
    public ReadResult<Integer> getPlayServicesVersion() {
        try {
            // If the package is not installed, getPackageInfo throws and the catch below returns a
            // failure.
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long version code is read and the int cast keeps its low 32
                // bits; older releases use the int versionCode field.
                return ReadResult.success((int)(packageInfo.getLongVersionCode() & 0xFFFFFFFF));
            } else {
                return ReadResult.success(packageInfo.versionCode);
            }
        } catch (Exception e) {
            // Any exception, including a missing package, becomes a failed result that carries the
            // exception, with no cause.
            return ReadResult.failure(
                    new ErrorInfo(
                            ErrorCode.INITIALIZATION_ERROR_FAIL_TO_FETCH_PLAY_SERVICE_VERSION,
                            "Unknown error occurred when fetching Google Play Services version.",
                            e,
                            null));
        }
    }
}
