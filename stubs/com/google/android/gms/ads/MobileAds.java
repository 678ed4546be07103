// Stand-in for Google Mobile Ads (com.google.android.gms.ads): SDK start-up. It has no
// mediation adapters, so it reports itself as the one adapter, ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    /** Completes on a later pass of the main thread, as the real start-up does. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, AdapterStatus> adapters = new HashMap<>();
                int latency = (int) (SystemClock.uptimeMillis() - start);
                adapters.put(MobileAds.class.getName(), new AdapterStatus("Ready (stand-in)", latency));
                Log.i("MobileAds", "initialized");
                listener.onInitializationComplete(new InitializationStatus(adapters));
            }
        });
    }
}
