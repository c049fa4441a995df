/*
 * Erases a mask bitmap to full transparency and resets the selection bounds to an empty rectangle.
 * With backdrop, the preview bitmap is erased and the project is marked not dirty. Otherwise the
 * selection bitmap is erased and the mask state is set to false.
 */
package app.paint.effect;

import app.frame.Project;
import app.paint.operation.PaintOperation;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class ClearEffect extends PaintOperation {
    private boolean mirrored;
    private final boolean mergeable = true;

    @Override
    public boolean isMergeable() {
        return this.mergeable;
    }

    @Override
    public boolean isMirrored() {
        return this.mirrored;
    }

    @Override
    public void apply(Project project, boolean backdrop) {
        Bitmap previewBitmap = backdrop ? project.getPreviewBitmap() : project.getSelectionBitmap();
        // When the chosen bitmap is null, nothing changes, including the bounds and flags.
        if (previewBitmap != null) {
            previewBitmap.eraseColor(Color.TRANSPARENT);
            project.getSelectionBounds().set(0, 0, 0, 0);
            if (backdrop) {
                project.setDirty(false);
            } else {
                project.getMaskState().setValue(Boolean.FALSE);
            }
        }
    }
}
