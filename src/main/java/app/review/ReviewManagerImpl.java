/*
 * Implements ReviewManager. The request step is delegated to ReviewServiceClient. The launch step
 * starts a wrapper dialog activity, and its task completes when that activity reports back through
 * a ReviewResultReceiver tied to the main thread.
 */
package app.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import tasks.Task;
import tasks.TaskCompletionSource;
import tasks.Tasks;

public final class ReviewManagerImpl implements ReviewManager {

    private final ReviewServiceClient reviewService;
    /**
     * The receiver is built with this handler, so its onReceiveResult runs on the main looper
     * whichever thread sends the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ReviewManagerImpl(ReviewServiceClient reviewService) {
        this.reviewService = reviewService;
    }

    @Override
    public final Task requestReviewFlow() {
        return reviewService.requestReviewFlow();
    }

    @Override
    public final Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // A no-op ReviewInfo completes at once with a null result and starts no activity.
        if (reviewInfo.isNoOp()) {
            return Tasks.forResult(null);
        }
        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
        intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
        // Passes along the caller's current system UI visibility flags.
        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
        TaskCompletionSource completionSource = new TaskCompletionSource();
        // The returned task stays pending until this receiver gets any result from the started
        // activity.
        intent.putExtra("result_receiver", new ReviewResultReceiver(this, mainHandler, completionSource));
        activity.startActivity(intent);
        return completionSource.getTask();
    }
}
