/*
 * Splits the configurator's dotted version string into a VersionInfo, so "2.7.1" gives 2, 7, 1;
 * fewer than three parts or a non-numeric part throws.
 */
package ads.util;

import ad.controller.AdsConfigurator;

import com.google.android.gms.ads.mediation.VersionInfo;

public class SdkVersionParser {
    public static VersionInfo getVersionInfo() {
        String[] split = AdsConfigurator.getSdkVersion().split("\\.");
        return new VersionInfo(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
    }
}
