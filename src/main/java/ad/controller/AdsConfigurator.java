package ad.controller;

import android.content.Context;

import ads.util.SdkConstants;

/**
 * The start of the ad SDK.
 */
public class AdsConfigurator {
    /** The options of the last configure call, for the SDK's environment. */
    static AdRequestOptions options;

    public static void configure(Context context, AdRequestOptions options) {
        AdsConfigurator.options = options;
    }

    /** The SDK version, "major.minor.micro". */
    public static String getSdkVersion() {
        return SdkConstants.sdkVersion;
    }
}
