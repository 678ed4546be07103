// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the size of a banner in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored banner as wide as asked; 50 dp high on phones, 90 dp from the 728 dp wide
     * leaderboard on.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Fixed heights; the real SDK derives height from the screen.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
