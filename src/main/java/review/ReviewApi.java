package review;

import tasks.ReviewTask;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

public interface ReviewApi {

    /**
     * Needs an Activity to host the flow and a ReviewInfo obtained from an earlier
     * requestReviewFlow call.
     */
    ReviewTask launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
    ReviewTask requestReviewFlow();

}
