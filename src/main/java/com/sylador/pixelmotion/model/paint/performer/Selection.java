/*
 * Builds selection effects from touch gestures in one of five modes, each effect carrying the
 * chosen OverlappingMode. PEN and LASSO collect a smoothed Path between onStartDraw and drawFinish
 * and return a StrokeEffect or PathStrokeEffect at once. FILL returns a FloodFillEffect at the
 * release point. RECT and OVAL work in two stages: the first drag sets a left/top/width/height
 * box, later gestures go to the ResizeTransformationHelper, and finishEditing returns a
 * ShapeEffect. The settings setters only store values, while onPaintSettingsChanged and
 * onModeSettingChanged tell the listener.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.editor.instrument.InstrumentPanel;
import app.editor.instrument.SelectionInstrument;
import app.frame.Project;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.paint.effect.FloodFillEffect;
import app.paint.effect.PathStrokeEffect;
import app.paint.effect.ShapeEffect;
import app.paint.effect.StrokeEffect;
import app.paint.operation.PaintOperation;
import app.paint.settings.SelectionSettingsPanel;
import app.paint.settings.SettingsView;
import app.util.PaintFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.sylador.pixelmotion.model.paint.performer.util.ResizeTransformationHelper;

public final class Selection extends PaintPerformer implements ResizeTransformationHelper.Callback {
    public static final Companion Companion = new Companion(null);
    /**
     * Reported by isSelectionEditingPerformer and never changed.
     */
    private final boolean selectionEditingPerformer = true;
    /**
     * Rebuilt from the box on each RECT/OVAL preview; getTmpRectf exposes it, so its contents are
     * only as recent as the last preview.
     */
    private final RectF tmpRectf = new RectF();
    private boolean antialias;
    /**
     * False until the first drag step of a PEN/LASSO gesture; while it is false the gesture counts
     * as a tap, and the start point is passed to the stroke instead of null.
     */
    private boolean pathDrawn;
    /**
     * Passed unchanged to FloodFillEffect in FILL mode.
     */
    private int tolerance;
    private float strokeWidth = 1f;
    private final PointF startPoint = new PointF();
    private final Path path = new Path();
    private PaintPerformerListener listener;
    private Mode mode = Mode.RECT;
    private OverlappingMode overlappingMode = OverlappingMode.REPLACE;
    /**
     * RECT/OVAL only: false while the first drag defines the box and true after its release, so
     * later gestures go to the helper; cleared by finishEditing and reset.
     */
    private boolean shapeDefined;
    /**
     * Box of a RECT/OVAL selection; width and height are signed and go negative when the drag
     * moved up or left, so rects built as left+width can have right < left.
     */
    private float left;
    private float top;
    private float width;
    private float height;
    private final ResizeTransformationHelper transformationHelper = new ResizeTransformationHelper(this);

    public enum Mode {
        RECT, OVAL, PEN, FILL, LASSO
    }

    public enum OverlappingMode {
        REPLACE, ADD, SUBTRACT
    }

    @Override
    public InstrumentPanel constructActionModeController() {
        return new SelectionInstrument(this);
    }

    @Override
    protected SettingsView constructSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new SelectionSettingsPanel(context, this, parent);
    }

    @Override
    public PaintOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(project, "project");
        switch (mode) {
            case PEN:
            case LASSO: {
                // Adds the last straight piece, since each onDrawProgress step ends only halfway
                // to the newest point.
                path.lineTo(to.x, to.y);
                PaintOperation operation;
                if (mode == Mode.PEN) {
                    // The path is copied because it is reset right below; startPoint is copied too
                    // and sent only for a tap with no drag.
                    operation = new StrokeEffect(new Path(path), strokeWidth, pathDrawn ? null : new PointF(startPoint.x, startPoint.y), antialias, overlappingMode);
                } else {
                    operation = new PathStrokeEffect(new Path(path), antialias, overlappingMode);
                }
                // Emptying the path makes hasPreview false until the next gesture.
                path.reset();
                return operation;
            }
            case FILL: {
                // Clamps the seed point into the bitmap: on a 100x50 bitmap a release at (120, -3)
                // becomes (99, 0). This writes into the caller's to point.
                to.x = Math.min(Math.max(0f, to.x), destBitmap.getWidth() - 1);
                to.y = Math.min(Math.max(0f, to.y), destBitmap.getHeight() - 1);
                return new FloodFillEffect(overlappingMode, new PointF(to.x, to.y), tolerance);
            }
            default:
                // RECT/OVAL: the first release fixes the box size and sets shapeDefined, and later
                // releases go to the helper, whose result decides whether onDrawFinish fires. No
                // operation is returned until finishEditing.
                if (shapeDefined) {
                    if(transformationHelper.drawFinish(from, to)) {
                        PaintPerformerListener listener = this.listener;
                        if (listener != null) {
                            listener.onDrawFinish();
                        }
                    }
                } else {
                    setWidth(to.x - getLeft());
                    setHeight(to.y - getTop());

                    transformationHelper.updateCoords();
                    shapeDefined = true;
                }
                break;
        }
        return null;
    }

    @Override
    public void drawPostDrawStep(Canvas canvas, float scale, RectF visibleRect) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(visibleRect, "visibleRect");
        transformationHelper.drawPostDrawStep(canvas, scale, visibleRect);
    }

    /**
     * A PEN tap with no drag previews from the live startPoint; RECT/OVAL rebuild tmpRectf from
     * the box; FILL has nothing to preview.
     */
    @Override
    public void drawPreview(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Paint paint = PaintFactory.INSTANCE.obtainPaint();
        paint.setAntiAlias(antialias);

        switch (mode) {
            case PEN:
                StrokeEffect.Companion.drawStrokeOrDot(canvas, path, strokeWidth, pathDrawn ? null : startPoint, antialias, overlappingMode);
                break;
            case LASSO:
                PathStrokeEffect.Companion.strokePath(canvas, path, true, antialias, overlappingMode);
                break;
            case RECT:
            case OVAL: {
                tmpRectf.set(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight());
                ShapeEffect.Companion.drawShape(canvas, mode, overlappingMode, tmpRectf, antialias);
                break;
            }
            case FILL:
                break;
        }
    }

    /**
     * Commits the box as a ShapeEffect with the current mode in a new RectF and ends long editing;
     * clearing shapeDefined makes the next touch start a new box.
     */
    @Override
    public PaintOperation finishEditing() {
        setOnLongEditingState(false);
        shapeDefined = false;
        return new ShapeEffect(mode, overlappingMode, new RectF(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight()), antialias);
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getLeft() {
        return left;
    }

    public final PaintPerformerListener getListener() {
        return listener;
    }

    public final Mode getMode() {
        return mode;
    }

    public final OverlappingMode getOverlappingMode() {
        return overlappingMode;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final RectF getTmpRectf() {
        return tmpRectf;
    }

    public final int getTolerance() {
        return tolerance;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public boolean hasPostDrawStep() {
        return isOnLongEditingState();
    }

    @Override
    public boolean hasPreview() {
        switch (mode) {
            case PEN:
            case LASSO:
                return !path.isEmpty();
            case FILL:
                return false;
            default:
                return isOnLongEditingState();
        }
    }

    public final boolean isAntialias() {
        return antialias;
    }

    @Override
    public boolean isSelectionEditingPerformer() {
        return selectionEditingPerformer;
    }

    /**
     * Writes the fields directly, so no listener is told and the helper is not refreshed. Both
     * modes are stored as ordinals by savePrefs, so stored values must be valid indexes and the
     * enums' order must stay fixed.
     */
    @Override
    public void loadPrefs(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        super.loadPrefs(prefs);
        mode = Mode.values()[prefs.getInt("selection_mode", 0)];
        overlappingMode = Selection.OverlappingMode.values()[prefs.getInt("selection_overlapping_mode", 0)];
        strokeWidth = prefs.getFloat("selection_stroke_width", 1f);
        antialias = prefs.getBoolean("selection_antialias", false);
        tolerance = prefs.getInt("selection_tolerance", 0);
    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF from, PointF to) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        switch (mode) {
            case PEN:
            case LASSO:
                // Smooths the stroke: each step curves with from as its control point and ends at
                // the midpoint of from and to, so from (0,0) to (10,0) the path ends at (5,0).
                path.quadTo(from.x, from.y, (to.x + from.x) / 2, (to.y + from.y) / 2);
                pathDrawn = true;
                break;
            case FILL:
                break;
            default:
                // Before the first release the drag sets the box size from the fixed left/top;
                // after it, the helper handles the drag, and the listener is told either way.
                if (shapeDefined) {
                    transformationHelper.onDrawProgress(from, to);
                } else {
                    setWidth(to.x - getLeft());
                    setHeight(to.y - getTop());

                    transformationHelper.updateCoords();
                }
                PaintPerformerListener listener = this.listener;
                if (listener != null) {
                    listener.onDrawProgress();
                }
                break;
        }
    }

    /**
     * Switching between RECT and OVAL keeps the box and only asks for a redraw, while leaving
     * RECT/OVAL for another mode drops the box through reset. Changes that start from PEN, LASSO
     * or FILL do nothing here, and the mode field itself is not changed.
     */
    public final void onModeSettingChanged(Mode previousMode, Mode newMode) {
        Intrinsics.checkNotNullParameter(previousMode, "previousMode");
        Intrinsics.checkNotNullParameter(newMode, "newMode");
        if (previousMode == Mode.OVAL || previousMode == Mode.RECT) {
            if (newMode == Mode.OVAL || newMode == Mode.RECT) {
                PaintPerformerListener listener = this.listener;
                if (listener != null) {
                    listener.onPropertiesChanged();
                }
            } else {
                reset();
            }
        }
    }

    public final void onPaintSettingsChanged() {
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    /**
     * PEN/LASSO start a new path at the touch, and FILL waits for the release. For RECT/OVAL, a
     * touch outside long editing starts a 0x0 box at the unrounded touch point. A touch during
     * long editing notifies the listener and reaches the helper only once the box is defined.
     */
    @Override
    public void onStartDraw(Bitmap destBitmap, PointF position, float scale) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(position, "position");
        switch (mode) {
            case PEN:
            case LASSO:
                startPoint.set(position);
                path.reset();
                path.moveTo(position.x, position.y);
                pathDrawn = false;
                break;
            case FILL:
                break;
            default:
                if (isOnLongEditingState()) {
                    PaintPerformerListener listener = this.listener;
                    if (listener != null) {
                        listener.onDrawProgress();
                    }

                    if (shapeDefined) {
                        transformationHelper.onStartDraw(position);
                    }
                } else {
                    setOnLongEditingState(true);
                    setLeft(position.x);
                    setTop(position.y);
                    setWidth(0f);
                    setHeight(0f);

                    transformationHelper.updateCoords();
                    PaintPerformerListener listener = this.listener;
                    if (listener != null) {
                        listener.onStartDraw();
                    }
                }
        }
    }

    /**
     * Clears the path and shapeDefined but leaves left/top/width/height as they are; the next
     * onStartDraw for RECT/OVAL overwrites them.
     */
    @Override
    public void reset() {
        path.reset();
        shapeDefined = false;

        setOnLongEditingState(false);
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
        super.savePrefs(editor);
        editor.putInt("selection_mode", mode.ordinal());
        editor.putInt("selection_overlapping_mode", overlappingMode.ordinal());
        editor.putFloat("selection_stroke_width", strokeWidth);
        editor.putBoolean("selection_antialias", antialias);
        editor.putInt("selection_tolerance", tolerance);
    }

    /**
     * Setters in this class only store values; none notifies the listener or refreshes the helper.
     */
    public final void setAntialias(boolean antialiasing) {
        this.antialias = antialiasing;
    }

    @Override
    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    public void setLeft(float left) {
        this.left = left;
    }

    public final void setListener(PaintPerformerListener paintPerformerListener) {
        this.listener = paintPerformerListener;
    }

    public final void setMode(Mode mode) {
        Intrinsics.checkNotNullParameter(mode, "<set-?>");
        this.mode = mode;
    }

    public final void setOverlappingMode(OverlappingMode overlappingMode) {
        Intrinsics.checkNotNullParameter(overlappingMode, "<set-?>");
        this.overlappingMode = overlappingMode;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public final void setTolerance(int value) {
        this.tolerance = value;
    }

    @Override
    public void setTop(float top) {
        this.top = top;
    }

    @Override
    public void setWidth(float width) {
        this.width = width;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
