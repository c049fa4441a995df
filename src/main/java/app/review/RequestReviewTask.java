/*
 * Sends the in-app review request to the bound review service. execute takes the service from the
 * client's connection and calls requestReview with the package name and fresh arguments. The
 * RequestInstallCallback it passes later completes resultSource.
 */
package app.review;

import android.os.RemoteException;

import tasks.TaskCompletionSource;

import playcore.ReviewServiceInterface;
import playcore.TaskRunnable;

final class RequestReviewTask extends TaskRunnable {
    final TaskCompletionSource completionSource;
    final ReviewServiceClient reviewService;

    /**
     * taskCompletionSource goes to the TaskRunnable base; resultSource is the one the callback and
     * the failure path complete.
     */
    RequestReviewTask(
            ReviewServiceClient playCoreReviewService,
            TaskCompletionSource taskCompletionSource,
            TaskCompletionSource resultSource) {
        super(taskCompletionSource);
        this.reviewService = playCoreReviewService;
        this.completionSource = resultSource;
    }

    @Override
    protected final void execute() {
        try {
            ((ReviewServiceInterface) this.reviewService.serviceConnection.getService()).requestReview(
                    ReviewServiceClient.getPackageName(this.reviewService),
                    ReviewArgs.create(),
                    new RequestInstallCallback(
                            this.reviewService,
                            this.completionSource,
                            ReviewServiceClient.getPackageName(this.reviewService)
                    )
            );
        } catch (RemoteException e) {
            // A failing binder call is logged with the package name and turned into a failed task,
            // so whoever waits on it is not left pending.
            ReviewServiceClient.getLogger().error(e, "error requesting in-app review for %s", ReviewServiceClient.getPackageName(this.reviewService));
            this.completionSource.setException(new RuntimeException(e));
        }
    }
}
