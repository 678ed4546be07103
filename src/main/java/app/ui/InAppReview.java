/*
 * Asks the Play review library for review info and, once that request succeeds, launches the
 * in-app review flow on the given activity. Both steps are asynchronous and chained through
 * completion listeners, and a failed request ends silently.
 */
package app.ui;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class InAppReview {
    public static void requestReview(final Activity activity) {
        // Hops to the UI thread so callers on any thread can start the flow.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ReviewManager manager = ReviewManagerFactory.create(activity);

                Task<ReviewInfo> task = manager.requestReviewFlow();
                task.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        // On failure nothing is launched and no error is surfaced.
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();

                            // The same manager instance that produced reviewInfo launches the
                            // flow.
                            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> flowTask) {
                                    // Nothing to do once the review flow has finished.
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
