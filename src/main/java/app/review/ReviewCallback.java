/*
 * Base for review-service callbacks that holds the client, a logger and the completion source. The
 * default onGetLaunchReviewFlowInfo hands the completion source to the client's service connection
 * when one exists, then logs the call. Subclasses call it before setting their result.
 */
package app.review;

import android.os.Bundle;

import tasks.TaskCompletionSource;

import playcore.Logger;
import playcore.ReviewServiceCallback;
import playcore.ServiceConnection;

abstract class ReviewCallback extends ReviewServiceCallback {

    final ReviewServiceClient reviewService;
    final Logger logger;
    final TaskCompletionSource completionSource;

    ReviewCallback(ReviewServiceClient playCoreReviewService, Logger logger, TaskCompletionSource taskCompletionSource) {
        this.reviewService = playCoreReviewService;
        this.logger = logger;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        ServiceConnection connection = reviewService.serviceConnection;
        if (connection != null) {
            connection.deliver(this.completionSource);
        }
        this.logger.debug("onGetLaunchReviewFlowInfo");
    }
}
