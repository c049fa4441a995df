/*
 * Turns the review service's reply bundle into a ReviewInfo. The base class handles the bundle
 * first; then this callback reads the confirmation PendingIntent and the no-op flag and completes
 * the shared TaskCompletionSource with them.
 */
package app.review;

import android.app.PendingIntent;
import android.os.Bundle;

import tasks.TaskCompletionSource;

import playcore.Logger;

final class RequestInstallCallback extends ReviewCallback {
    final String packageName;

    RequestInstallCallback(ReviewServiceClient playCoreReviewService, TaskCompletionSource taskCompletionSource, String packageName) {
        super(
                playCoreReviewService,
                new Logger("OnRequestInstallCallback"),
                taskCompletionSource
        );
        this.packageName = packageName;
    }

    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // Running the base step first hands the completion source to the service connection before
        // this callback sets its result.
        super.onGetLaunchReviewFlowInfo(bundle);

        PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
        // getBoolean yields false when the key is absent. A missing "confirmation_intent" makes
        // ReviewInfoImpl throw, so no result is set here.
        boolean noOp = bundle.getBoolean("is_review_no_op");
        this.completionSource.setResult(
                new ReviewInfoImpl(pendingIntent, noOp)
        );

    }
}
