/*
 * Lets the user draw a line, oval or rectangle in two stages and turns the result into a
 * PrimitiveOperation. The first touch pins both corners of primitiveRect to one point. Drags move
 * the right and bottom edges, held to the chosen proportion. The first release sets pointPlaced,
 * and from then on touches go to the ResizeTransformationHelper, which is built with this object
 * as its callback. While in the long-editing state the shape is previewed through
 * drawPrimitiveWithPaint, and finishEditing snapshots the box and paint into the operation.
 * Settings setters update currentPaint, refresh the helper and tell the listener.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.editor.instrument.InstrumentPanel;
import app.editor.instrument.PrimitivesInstrument;
import app.frame.Project;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.paint.operation.PaintOperation;
import app.paint.operation.PrimitiveOperation;
import app.paint.settings.SettingsView;
import app.paint.settings.ShapeSettingsPanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.sylador.pixelmotion.model.paint.performer.util.ResizeTransformationHelper;

public final class Primitives extends PaintPerformer implements ResizeTransformationHelper.Callback {
    public static final Companion Companion = new Companion(null);
    /**
     * Scratch objects shared by every instance; drawPrimitiveWithPaint overwrites them on each
     * call and keeps nothing in them between calls.
     */
    private static final Path tmpPath = new Path();
    private static final RectF tmpRect = new RectF();
    private boolean antialias;
    /**
     * Required width-to-height ratio of the box; 0 means unconstrained.
     */
    private float proportion;
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int proportionId;
    private boolean lineNeedArrow;
    /**
     * False while the first drag defines the box; set on that drag's release so later gestures go
     * to the transformation helper; cleared by finishEditing and reset.
     */
    private boolean pointPlaced;
    private PaintPerformerListener listener;
    private Mode mode = Mode.LINE;
    /**
     * Box in bitmap coordinates; left/top is the first touch and right/bottom the drag end, so it
     * is not normalized: dragging up or left gives a negative width or height, and for LINE the
     * two corners are the line's endpoints.
     */
    private final RectF primitiveRect = new RectF();
    private Paint currentPaint = new Paint();
    private float strokeWidth = 1f;
    /**
     * Alpha byte is 00, so by default the fill drawn under ovals and rectangles is invisible until
     * a colour is set.
     */
    private int backgroundColor = 0x00FFFFFF;
    private final ResizeTransformationHelper transformationHelper = new ResizeTransformationHelper(this);

    public enum Mode {
        LINE, OVAL, RECT
    }

    public Primitives() {
        currentPaint.setColor(PaintPerformer.Companion.getForegroundColor());
        currentPaint.setStrokeWidth(strokeWidth);
        currentPaint.setAntiAlias(antialias);
    }

    /**
     * Forces width/height to proportion by moving only the right or bottom edge, whichever makes
     * the box larger. With proportion 2, a 10x10 box has ratio 1 < 2, so right becomes left+20
     * (20x10); a 30x10 box has ratio 3, so bottom becomes top+15 (30x15). When the signs differ,
     * each edge keeps its drag direction: width 10, height -10 gives right = left+20. A zero
     * height makes the ratio infinite or NaN, so only bottom moves.
     */
    private void enforceProportion() {
        if (proportion == 0) return;
        if (primitiveRect.width() / primitiveRect.height() > 0) {
            if (primitiveRect.width() / primitiveRect.height() < proportion) {
                primitiveRect.right = primitiveRect.height() * proportion + primitiveRect.left;
            } else {
                primitiveRect.bottom = primitiveRect.width() * (1/proportion) + primitiveRect.top;
            }
        } else {
            if (Math.abs(primitiveRect.width() / primitiveRect.height()) < proportion) {
                primitiveRect.right = primitiveRect.height() * (-proportion) + primitiveRect.left;
            } else {
                primitiveRect.bottom = primitiveRect.width() * (-(1/proportion)) + primitiveRect.top;
            }
        }
    }

    @Override
    public InstrumentPanel constructActionModeController() {
        return new PrimitivesInstrument(this);
    }

    @Override
    protected SettingsView constructSettingsView(Context context, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new ShapeSettingsPanel(context, this, parent);
    }

    /**
     * Release of a touch. The first release after onStartDraw fixes the drag end as the box corner
     * and sets pointPlaced. Later releases go to the helper, and the listener hears onDrawFinish
     * only when the helper returns true. Returns null in every case: only finishEditing produces
     * the operation.
     */
    @Override
    public PaintOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(project, "project");
        if (pointPlaced) {
            if(transformationHelper.drawFinish(from, to)) {
                PaintPerformerListener listener = this.listener;
                if (listener != null) {
                    listener.onDrawFinish();
                }
            }
        } else {
            primitiveRect.right = (int) to.x;
            primitiveRect.bottom = (int) to.y;
            enforceProportion();
            pointPlaced = true;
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
     * The colours are passed separately because drawPrimitiveWithPaint sets the paint's colour
     * itself; it also leaves currentPaint's style, cap and join changed.
     */
    @Override
    public void drawPreview(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Companion.drawPrimitiveWithPaint(canvas, mode, primitiveRect, currentPaint, PaintPerformer.Companion.getForegroundColor(), backgroundColor, lineNeedArrow);
    }

    /**
     * Commits the shape. It leaves long editing and clears pointPlaced, so the next touch starts a
     * new shape. It gives the operation copies of primitiveRect and currentPaint, so later edits
     * to this performer cannot alter it. The box itself is not cleared here; reset does that.
     */
    @Override
    public PaintOperation finishEditing() {
        setOnLongEditingState(false);
        pointPlaced = false;
        return new PrimitiveOperation(mode, new RectF(primitiveRect), new Paint(currentPaint), PaintPerformer.Companion.getForegroundColor(), backgroundColor, lineNeedArrow);
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    protected final Paint getCurrentPaint() {
        return currentPaint;
    }

    @Override
    public float getHeight() {
        return primitiveRect.height();
    }

    @Override
    public float getLeft() {
        return primitiveRect.left;
    }

    public final PaintPerformerListener getListener() {
        return listener;
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * Returns the live rect, not a copy; writing to it skips enforceProportion and the helper's
     * updateCoords.
     */
    public final RectF getPrimitiveRect() {
        return primitiveRect;
    }

    public final float getProportion() {
        return proportion;
    }

    public final int getProportionId() {
        return proportionId;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public float getTop() {
        return primitiveRect.top;
    }

    public final ResizeTransformationHelper getTransformationHelper() {
        return transformationHelper;
    }

    @Override
    public float getWidth() {
        return primitiveRect.width();
    }

    /**
     * Preview and overlay exist only from a shape's first touch until finishEditing or reset.
     */
    @Override
    public boolean hasPostDrawStep() {
        return isOnLongEditingState();
    }

    @Override
    public boolean hasPreview() {
        return isOnLongEditingState();
    }

    public final boolean isAntialias() {
        return antialias;
    }

    public final boolean isLineNeedArrow() {
        return lineNeedArrow;
    }

    /**
     * Goes through the setters, so currentPaint, the helper and the listener stay in step. The
     * mode is an index into Mode.values() as written by savePrefs, so it must be 0 to 2 and the
     * enum order must not change. A stored stroke width of 0 or less is ignored by setStrokeWidth,
     * and the current width stays.
     */
    @Override
    public void loadPrefs(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        setMode(Mode.values()[prefs.getInt("primitives_mode", 0)]);
        setStrokeWidth(prefs.getFloat("primitives_stroke_width", 1f));
        setAntialias(prefs.getBoolean("primitives_antialias", false));
        setLineNeedArrow(prefs.getBoolean("primitives_line_need_arrow", false));
        super.loadPrefs(prefs);
    }

    /**
     * Drag step. Before the first release it moves the right/bottom corner to the finger,
     * truncated to whole pixels, reapplies the proportion and refreshes the helper. After the
     * release the helper handles the drag. The listener is told in both cases.
     */
    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF from, PointF to) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        if (pointPlaced) {
            transformationHelper.onDrawProgress(from, to);
        } else {
            primitiveRect.right = (int) to.x;
            primitiveRect.bottom = (int) to.y;
            enforceProportion();

            transformationHelper.updateCoords();
        }
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onDrawProgress();
        }
    }

    /**
     * A touch outside long editing starts a new shape: both corners sit on the touch point
     * truncated to int, so the box starts 0x0 and the drag grows it. A touch during long editing
     * notifies the listener, and reaches the helper only once the box is placed.
     */
    @Override
    public void onStartDraw(Bitmap destBitmap, PointF position, float scale) {
        Intrinsics.checkNotNullParameter(destBitmap, "destBitmap");
        Intrinsics.checkNotNullParameter(position, "position");
        if (isOnLongEditingState()) {
            PaintPerformerListener listener = this.listener;
            if (listener != null) {
                listener.onDrawProgress();
            }
            if (pointPlaced) {
                transformationHelper.onStartDraw(position);
            }
        } else {
            primitiveRect.left = primitiveRect.right = (int) position.x;
            primitiveRect.top = primitiveRect.bottom = (int) position.y;

            transformationHelper.updateCoords();

            setOnLongEditingState(true);
            PaintPerformerListener listener = this.listener;
            if (listener != null) {
                listener.onStartDraw();
            }
        }
    }

    /**
     * Drops the pending shape without producing an operation and zeroes the box.
     */
    @Override
    public void reset() {
        setOnLongEditingState(false);
        pointPlaced = false;
        primitiveRect.set(0, 0, 0, 0);
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
        editor.putInt("primitives_mode", mode.ordinal());
        editor.putFloat("primitives_stroke_width", strokeWidth);
        editor.putBoolean("primitives_antialias", antialias);
        editor.putBoolean("primitives_line_need_arrow", lineNeedArrow);
        super.savePrefs(editor);
    }

    public final void setAntialias(boolean antialias) {
        this.antialias = antialias;
        currentPaint.setAntiAlias(antialias);
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    protected final void setCurrentPaint(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "<set-?>");
        currentPaint = paint;
    }

    /**
     * Width and height setters keep left/top and move right/bottom, while setLeft and setTop shift
     * the whole box and keep its size; none of them applies the proportion or notifies the
     * listener.
     */
    @Override
    public void setHeight(float height) {
        primitiveRect.bottom = primitiveRect.top + height;
    }

    @Override
    public void setLeft(float left) {
        primitiveRect.offset(left - primitiveRect.left, 0f);
    }

    public final void setLineNeedArrow(boolean lineNeedArrow) {
        this.lineNeedArrow = lineNeedArrow;
        transformationHelper.updateCoords();
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setListener(PaintPerformerListener paintPerformerListener) {
        this.listener = paintPerformerListener;
    }

    public final void setMode(Mode value) {
        Intrinsics.checkNotNullParameter(value, "mode");
        mode = value;
        transformationHelper.updateCoords();
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    /**
     * A new ratio is applied to the current box at once; 0 turns the constraint off and leaves the
     * box as it is.
     */
    public final void setProportion(float proportion) {
        this.proportion = proportion;
        enforceProportion();
        transformationHelper.updateCoords();
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setProportionId(int proportionId) {
        this.proportionId = proportionId;
    }

    /**
     * Widths of 0 or less are ignored with no notice.
     */
    public final void setStrokeWidth(float strokeWidth) {
        if (strokeWidth <= 0) return;
        this.strokeWidth = strokeWidth;
        currentPaint.setStrokeWidth(strokeWidth);
        transformationHelper.updateCoords();
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    @Override
    public void setTop(float top) {
        primitiveRect.offset(0f, top - primitiveRect.top);
    }

    @Override
    public void setWidth(float width) {
        primitiveRect.right = primitiveRect.left + width;
    }

    @Override
    public void updateForegroundColor() {
        super.updateForegroundColor();
        currentPaint.setColor(PaintPerformer.Companion.getForegroundColor());
        PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Draws one primitive with paint, overwriting its colour, style and cap or join, so
         * callers pass the colours separately. Without antialiasing the box is first truncated to
         * whole pixels. LINE strokes from (left, top) to (right, bottom). OVAL and RECT fill the
         * box with backgroundColor and then outline it with foregroundColor, so the outline lies
         * on top. An ordinal outside 0 to 2 draws nothing.
         */
        public final void drawPrimitiveWithPaint(Canvas canvas, Mode mode, RectF primitiveRect, Paint paint, int foregroundColor, int backgroundColor, boolean lineNeedsArrow) {
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(primitiveRect, "primitiveRect");
            Intrinsics.checkNotNullParameter(paint, "paint");
            if (paint.isAntiAlias()) {
                tmpRect.set(primitiveRect);
            } else {
                tmpRect.set((int) primitiveRect.left, (int) primitiveRect.top, (int) primitiveRect.right, (int) primitiveRect.bottom);
            }
            int ordinal = mode.ordinal();
            if (ordinal == 0) {
                paint.setStrokeCap(Paint.Cap.SQUARE);
                paint.setColor(foregroundColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, paint);
                if (lineNeedsArrow) {
                    // arrow head triangle, rotated along the line and moved to its end point
                    tmpPath.rewind();
                    // The triangle points up from the origin: its tip is 10 stroke widths up and
                    // its base is 6 stroke widths wide, so the arrow scales with the line; width 2
                    // gives a tip at (0,-20) and base corners at (6,0) and (-6,0).
                    tmpPath.moveTo(0f, (-paint.getStrokeWidth()) * 10);
                    tmpPath.lineTo(3 * paint.getStrokeWidth(), 0f);
                    tmpPath.lineTo((-paint.getStrokeWidth()) * 3, 0f);
                    tmpPath.close();
                    double lineLen = Math.sqrt((tmpRect.width() * tmpRect.width()) + (tmpRect.height() * tmpRect.height()));
                    // Slope of the line in degrees, from -90 to 90; the sign of the width is lost
                    // here, so the next line picks the direction.
                    double angle = (Math.asin(tmpRect.height() / lineLen) * 180d) / Math.PI;
                    // Rotating the upward triangle by angle+90 aims it along a rightward line, and
                    // by -90-angle along a leftward or vertical one. For a rightward horizontal
                    // line, angle 0 gives a rotation of 90 and the tip (0,-10w) goes to (10w,0).
                    // For a line straight down (width 0, height 10), angle 90 gives -180 and the
                    // tip goes to (0,10w).
                    double angle2 = tmpRect.right > tmpRect.left ? angle + 90 : (-90f) - angle;
                    Matrix mx = new Matrix();
                    mx.postRotate((float) angle2);
                    // Rotating before translating turns the triangle about its base centre, which
                    // then lands on the end point (right, bottom), so the tip reaches 10 stroke
                    // widths past the line's end.
                    mx.postTranslate(tmpRect.right, tmpRect.bottom);
                    tmpPath.transform(mx);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(tmpPath, paint);
                }
            } else if (ordinal != 1) {
                if (ordinal != 2) return;
                // Miter joins keep the outline's corners sharp.
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(tmpRect, paint);

                paint.setColor(foregroundColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(tmpRect, paint);
            } else {
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(tmpRect, paint);

                paint.setColor(foregroundColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(tmpRect, paint);
            }
        }
    }
}
