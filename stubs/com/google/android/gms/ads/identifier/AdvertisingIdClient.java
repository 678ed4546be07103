// Stand-in for Google Play services' advertising id client (play-services-ads-identifier). The
// served client asks the Google Play services app for the id, and Robolectric has no such app. It
// keeps a random per-device id, like the service does, in this app's own preferences, and fails as
// the real client does when Google Play services is not installed.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "adid_settings";

    /** The device's advertising id and its limit-ad-tracking setting. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /** Reads the id, making it on first use; throws when Google Play services is missing. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // No main-thread check; the real client throws IllegalStateException on the main thread.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services is not installed", e);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("adid_key", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("adid_key", id).commit();
            }
            return new Info(id, prefs.getBoolean("enable_limit_ad_tracking", false));
        }
    }
}
