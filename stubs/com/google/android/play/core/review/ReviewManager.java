// Stand-in for Google Play Core (com.google.android.play.core.review): the in-app review flow.
// There is no Play Store here, so the flow is granted and its launch is logged; no prompt shows,
// as the real flow may also decide.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        Log.i("ReviewManager", "requestReviewFlow");
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "launchReviewFlow " + activity.getLocalClassName());
        return new Task<>(true, null);
    }
}
