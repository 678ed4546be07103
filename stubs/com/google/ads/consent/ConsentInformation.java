// Stand-in for Google's Consent SDK (com.google.ads.consent): the stored consent status and
// whether consent is required. With no consent server it takes the device's region for the
// request location.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    /** The EEA's countries and the UK, whose users must be asked. */
    private static final List<String> CONSENT_REGIONS = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB");
    private static ConsentInformation instance;
    private final Context context;
    private boolean debugEea;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only logs here; the Consent SDK keeps the id as a test device.
     */
    public void addTestDevice(String deviceId) {
        Log.i("ConsentInformation", "test device " + deviceId);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        debugEea = debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    /** Consent is required: the region is in the EEA (or the UK), unknown, or set so for debugging. */
    public boolean isRequestLocationInEeaOrUnknown() {
        String region = context.getResources().getConfiguration().locale.getCountry();
        return debugEea || region.isEmpty() || CONSENT_REGIONS.contains(region);
    }

    /** Answers with the stored status on a later pass of the main thread. */
    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String id : publisherIds) {
                    if (id == null || id.isEmpty()) {
                        listener.onFailedToUpdateConsentInfo("Invalid publisher id");
                        return;
                    }
                }
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /**
     * Package-private here; in the Consent SDK both status methods are public.
     */
    ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString("status", ConsentStatus.UNKNOWN.name()));
    }

    void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString("status", status.name()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }
}
