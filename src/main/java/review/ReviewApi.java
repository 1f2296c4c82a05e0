/*
 * Declares the two review calls: request a ReviewInfo, then launch the flow with it on an
 * Activity.
 */
package review;

import com.google.android.gms.tasks.Task;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

public interface ReviewApi {

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
    Task<ReviewInfo> requestReviewFlow();

}
