// Stand-in for Google Play Core (com.google.android.play.core.review): creates the review
// manager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
