/*
 * Wraps before and after hooks as a paint operation that draws nothing: apply calls onBefore only
 * when isPreview is false, and afterApply always calls onAfter. Its frame is fixed at null and
 * setFrame ignores its argument, so getFrame never reports a layer.
 */
package app.paint.operation;

import kotlin.jvm.internal.Intrinsics;
import app.frame.FrameLayer;
import app.frame.Project;

public final class CallbackOperation extends PaintOperation {
    private final OperationCallback operation;
    private final FrameLayer frame = null;
    private final boolean mergeable = false;

    public interface OperationCallback {
        void onBefore(Project project);

        void onAfter(Project project);
    }

    @Override
    public boolean requiresLayer() {
        return true;
    }

    @Override
    public FrameLayer getFrame() {
        return this.frame;
    }

    @Override
    public boolean isMergeable() {
        return this.mergeable;
    }

    @Override
    public void setFrame(FrameLayer frame) {
    }

    public CallbackOperation(OperationCallback operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        this.operation = operation;
    }

    @Override
    public void apply(Project project, boolean isPreview) {
        Intrinsics.checkNotNullParameter(project, "project");
        if (isPreview) {
            return;
        }
        // super.apply is not called, so no bitmap or canvas is touched.
        this.operation.onBefore(project);
    }

    @Override
    public void afterApply(Project project) {
        Intrinsics.checkNotNullParameter(project, "project");
        this.operation.onAfter(project);
    }
}
