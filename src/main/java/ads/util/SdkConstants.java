/*
 * Holds a package prefix, a fixed version and values derived from them. Static fields initialise
 * top to bottom, so sdkVersion becomes "1.5.0" only because sdkVersionInfo is declared above it.
 */
package ads.util;

import com.google.android.gms.ads.mediation.VersionInfo;

public class SdkConstants {
    public static String packagePrefix = "com.five_corp.googleads";
    public static VersionInfo sdkVersionInfo = new VersionInfo(1, 5, 0);
    public static String sdkVersion = sdkVersionInfo.getMajorVersion() + "." + sdkVersionInfo.getMinorVersion() + "." + sdkVersionInfo.getMicroVersion();
    public static String videoViewWidthKey = packagePrefix + ".FIVE_VIDEO_VIEW_WIDTH";
}
