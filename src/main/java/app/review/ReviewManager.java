/*
 * Review API: requestReviewFlow produces the ReviewInfo that launchReviewFlow later takes.
 */
package app.review;

import android.app.Activity;

import tasks.Task;

public interface ReviewManager {
    public abstract Task requestReviewFlow();

    public abstract Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
