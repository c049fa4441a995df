/*
 * Completes the launch task with null as soon as any result arrives. The result code and data are
 * ignored, and the reviewManager argument is not kept.
 */
package app.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.TaskCompletionSource;

final class ReviewResultReceiver extends ResultReceiver {
    final TaskCompletionSource completionSource;

    ReviewResultReceiver(
            ReviewManagerImpl reviewManager, Handler handler, TaskCompletionSource completionSource) {
        super(handler);
        this.completionSource = completionSource;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        completionSource.setResult(null);
    }
}
