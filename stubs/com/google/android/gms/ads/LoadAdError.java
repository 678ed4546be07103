// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an error of an ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
