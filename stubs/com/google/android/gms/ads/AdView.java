// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner that shows a labelled
// placeholder of its ad size instead of a served ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private final TextView label;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.LTGRAY);
        label.setText("Test ad");
        addView(label);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        label.setLayoutParams(new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
    }

    /**
     * This stub fetches no ad and does not check that the ad size and unit id are set, unlike the
     * SDK, which throws when either is missing at load time.
     */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        String kind = adRequest.isNonPersonalized() ? "non-personalized" : "personalized";
        label.setText("Test ad (" + kind + ")\n" + adUnitId);
        label.setBackgroundColor(Color.YELLOW);
        Log.i(TAG, "loadAd " + adUnitId + ", " + kind);
    }

    public void pause() {
        Log.i(TAG, "pause " + adUnitId);
    }

    public void resume() {
        Log.i(TAG, "resume " + adUnitId);
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        Log.i(TAG, "destroy " + adUnitId);
    }
}
