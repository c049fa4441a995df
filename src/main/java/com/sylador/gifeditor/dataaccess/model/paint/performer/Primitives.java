/*
 * Lets the user drag out a line, oval or rectangle, then drag it into place, and finally turns it
 * into a PrimitivePaintCommand. onStartDraw anchors one corner of primitiveRect at the first
 * touch. onDrawProgress and drawFinish move the opposite corner to the touch point, reshaped by
 * adjustProportions. The first drawFinish switches to positioning mode, where later drags shift
 * the whole rect. The shape stays a preview, drawn by drawPreview through the static
 * drawPrimitiveWithPaint, until finishEditing copies it out or reset drops it; style settings live
 * in fields and currentPaint, persist through SharedPreferences, and each setter notifies the
 * listener.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.dataaccess.model.paint.command.PrimitivePaintCommand;

public class Primitives extends PaintPerformer {
	public enum Mode {
		LINE, OVAL, RECT
	}

	/**
	 * Scratch path shared by every instance; it is rewound and rebuilt on each arrow draw, so it
	 * carries nothing between calls.
	 */
	private static Path arrowPath = new Path();
	/**
	 * True from the first touch of a shape until finishEditing or reset; while true, onStartDraw
	 * keeps the existing rect instead of re-anchoring it.
	 */
	private boolean hasPreview = false;
	private Mode mode = Mode.LINE;
	private RectF primitiveRect = new RectF();
	protected Paint currentPaint = new Paint();
	private float strokeWidth = 1;
	private boolean antialias = false;
	/**
	 * The alpha byte of this value is zero, so until setBackgroundColor is called the fill drawn
	 * under ovals and rectangles is fully transparent.
	 */
	private int backgroundColor = 0xFFFFFF;
	/**
	 * Zero means no constraint. Any other value is the width/height ratio that adjustProportions
	 * enforces.
	 */
	private float proportion = 0;
	/**
	 * Only stored and returned; nothing in this class reads it when drawing.
	 */
	private int proportionId = 0;
	private boolean lineNeedArrow = false;
	/**
	 * Set by the first drawFinish of a shape; from then on drags translate primitiveRect rather
	 * than resize it.
	 */
	private boolean positioningMode = false;
	private PaintPerformerListener listener = null;

	private static final String KEY_PRIMITIVES_MODE = "primitives_mode";
	private static final String KEY_PRIMITIVES_STROKE_WIDTH = "primitives_stroke_width";
	private static final String KEY_PRIMITIVES_ANTIALIAS = "primitives_antialias";
	private static final String KEY_PRIMITIVES_LINE_NEED_ARROW = "primitives_line_need_arrow";

	public Primitives() {
		currentPaint.setColor(getForegroundColor());
		currentPaint.setStrokeWidth(strokeWidth);
		currentPaint.setAntiAlias(antialias);
	}

	public void onStartDraw(Bitmap destBitmap, PointF fromPos) {
		if (hasPreview) {
			if (listener != null)
				listener.onDrawProgress();
		} else {
			// The float touch point is truncated to whole pixels, e.g. 12.7 becomes 12, and the
			// rect collapses to that point so the first progress event gives it its size.
			primitiveRect.left = (int) fromPos.x;
			primitiveRect.top = (int) fromPos.y;
			primitiveRect.right = primitiveRect.left;
			primitiveRect.bottom = primitiveRect.top;

			hasPreview = true;
			if (listener != null)
				listener.onStartDraw();
		}
	}

	public void onDrawProgress(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		if (positioningMode) {
			// Each axis of the drag delta is truncated separately, e.g. a move from (10, 10) to
			// (13.6, 8.2) offsets the rect by (3, -1).
			primitiveRect.offset((int) (toPos.x - fromPos.x), (int) (toPos.y - fromPos.y));
		} else {
			// The rect is never sorted: dragging up or left leaves right or bottom smaller than
			// left or top, giving a negative width or height, and both adjustProportions and the
			// arrow angle rely on those signs.
			primitiveRect.right = (int) toPos.x;
			primitiveRect.bottom = (int) toPos.y;
			adjustProportions();
		}
		if (listener != null) listener.onDrawProgress();
	}

	/**
	 * Returns null because nothing is committed yet; the shape remains an editable preview until
	 * finishEditing builds the command.
	 */
	public PaintCommand drawFinish(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		if (positioningMode) {
			primitiveRect.offset((int) (toPos.x - fromPos.x), (int) (toPos.y - fromPos.y));
		} else {
			primitiveRect.right = (int) toPos.x;
			primitiveRect.bottom = (int) toPos.y;
			adjustProportions();
			positioningMode = true;
		}
		if (listener != null) listener.onDrawFinish();
		return null;
	}

	public PaintCommand finishEditing() {
		hasPreview = false;
		positioningMode = false;
		// The rect and paint are copied so later drags and setting changes on the live fields do
		// not alter the returned command.
		return new PrimitivePaintCommand(mode, new RectF(primitiveRect), new Paint(currentPaint),
				getForegroundColor(), backgroundColor, lineNeedArrow);
	}

	public PaintPerformerListener getListener() {
		return listener;
	}

	public void setListener(PaintPerformerListener listener) {
		this.listener = listener;
	}

	public void drawPreview(Canvas canvas) {
		drawPrimitiveWithPaint(canvas, mode, primitiveRect, currentPaint,
				getForegroundColor(), backgroundColor, lineNeedArrow);
	}

	public boolean hasPreview() {
		return hasPreview;
	}

	public void reset() {
		hasPreview = false;
		positioningMode = false;
		// Drops the shape without producing a command, unlike finishEditing.
		primitiveRect.set(0, 0, 0, 0);
		if (listener != null)
			listener.onReset();
	}

	@Override
	public void loadPrefs(SharedPreferences prefs) {
		// The mode is stored as its enum ordinal, so reordering Mode changes what saved values
		// load as, and a stored number outside 0 to 2 throws ArrayIndexOutOfBoundsException. Each
		// setter called here also fires onPropertiesChanged when a listener is set.
		setMode(Mode.values()[prefs.getInt(KEY_PRIMITIVES_MODE, 0)]);
		setStrokeWidth(prefs.getFloat(KEY_PRIMITIVES_STROKE_WIDTH, 1));
		setAntialias(prefs.getBoolean(KEY_PRIMITIVES_ANTIALIAS, false));
		setLineNeedArrow(prefs.getBoolean(KEY_PRIMITIVES_LINE_NEED_ARROW, false));
		super.loadPrefs(prefs);
	}

	@Override
	public void savePrefs(SharedPreferences.Editor editor) {
		editor.putInt(KEY_PRIMITIVES_MODE, getMode().ordinal());
		editor.putFloat(KEY_PRIMITIVES_STROKE_WIDTH, strokeWidth);
		editor.putBoolean(KEY_PRIMITIVES_ANTIALIAS, antialias);
		editor.putBoolean(KEY_PRIMITIVES_LINE_NEED_ARROW, lineNeedArrow);
		super.savePrefs(editor);
	}

	// Stretches the rect so its width/height ratio matches the chosen proportion
	private void adjustProportions() {
		// RectF width() and height() are signed, so a positive ratio means both sides share a
		// sign; the relatively short side is lengthened in its own direction. With proportion 2, a
		// 30 by 20 rect becomes 40 by 20 and a 50 by 20 one becomes 50 by 25. A zero height gives
		// an infinite ratio, so the height is then derived from the width.
		if (proportion != 0) {
			if (primitiveRect.width() / primitiveRect.height() > 0) {
				if (primitiveRect.width() / primitiveRect.height() < proportion)
					primitiveRect.right = primitiveRect.left + proportion * primitiveRect.height();
				else
					primitiveRect.bottom = primitiveRect.top + 1 / proportion * primitiveRect.width();
			} else {
				// Width and height have opposite signs here, and the negated factors keep each
				// side pointing its original way. With proportion 2, width -30 and height 20 give
				// width -40, while width -50 and height 20 give height 25.
				if (Math.abs(primitiveRect.width() / primitiveRect.height()) < proportion)
					primitiveRect.right = primitiveRect.left + (-proportion) * primitiveRect.height();
				else
					primitiveRect.bottom = primitiveRect.top + -1 / proportion * primitiveRect.width();
			}
		}
	}


	/**
	 * Overwrites the passed paint's color, style and cap or join, so afterwards the paint is left
	 * in whatever state the last step set, e.g. FILL after a line with an arrow.
	 */
	public static void drawPrimitiveWithPaint(Canvas canvas,
			Mode mode,
			RectF primitiveRect,
			Paint paint,
			int foregroundColor,
			int backgroundColor,
			boolean lineNeedArrow) {
		switch (mode) {
			case LINE:
				// Lines use only the foreground color; the background color is not drawn for them.
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setColor(foregroundColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(primitiveRect.left, primitiveRect.top,
						primitiveRect.right, primitiveRect.bottom, paint);
				if (lineNeedArrow) {
					arrowPath.rewind();
					// The arrowhead is built at the origin pointing up, its tip 10 stroke widths
					// above and its base 6 stroke widths wide, so it scales with line thickness.
					arrowPath.moveTo(0, -10 * paint.getStrokeWidth());
					arrowPath.lineTo(3 * paint.getStrokeWidth(), 0);
					arrowPath.lineTo(-3 * paint.getStrokeWidth(), 0);
					arrowPath.close();

					double hipotenuze = Math.sqrt(primitiveRect.width() * primitiveRect.width() +
							primitiveRect.height() * primitiveRect.height());
					// asin gives the line's angle below the horizontal in degrees, within -90 to
					// 90, and the offsets turn the upward arrowhead along the line: a horizontal
					// line to the right gives 0 + 90, a clockwise quarter turn pointing right; to
					// the left it gives -90; a 45-degree line down-right gives 135.
					double angle = 180 * Math.asin(primitiveRect.height() / hipotenuze) / Math.PI;
					if (primitiveRect.right > primitiveRect.left) {
						angle += 90;
					} else {
						angle = -90 - angle;
					}

					Matrix matrix = new Matrix();
					matrix.postRotate((float) angle);
					// Rotating before translating turns the arrowhead about its base center at the
					// origin, which then lands on the line's end point (right, bottom).
					matrix.postTranslate(primitiveRect.right, primitiveRect.bottom);

					arrowPath.transform(matrix);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawPath(arrowPath, paint);
				}
				break;
			case OVAL:
				// The background fill is drawn first so the foreground outline stays on top of it.
				paint.setColor(backgroundColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawOval(primitiveRect, paint);

				paint.setColor(foregroundColor);
				paint.setStyle(Paint.Style.STROKE);

				canvas.drawOval(primitiveRect, paint);
				break;
			case RECT:
				// Miter joins keep the outline's corners square.
				paint.setStrokeJoin(Paint.Join.MITER);
				paint.setColor(backgroundColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(primitiveRect, paint);

				paint.setColor(foregroundColor);
				paint.setStyle(Paint.Style.STROKE);

				canvas.drawRect(primitiveRect, paint);
				break;
		}
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		// Zero or negative widths are ignored and the previous width stays, including when such a
		// value is loaded from preferences.
		if (strokeWidth <= 0) return;

		this.strokeWidth = strokeWidth;
		currentPaint.setStrokeWidth(strokeWidth);
		if (listener != null) listener.onPropertiesChanged();
	}

	public boolean isAntialias() {
		return antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
		currentPaint.setAntiAlias(antialias);
		if (listener != null) listener.onPropertiesChanged();
	}

	public void updateForegroundColor() {
		super.updateForegroundColor();
		currentPaint.setColor(getForegroundColor());
		if (listener != null) listener.onPropertiesChanged();
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		if (listener != null) listener.onPropertiesChanged();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		if (listener != null) listener.onPropertiesChanged();
	}

	public void setProportion(float proportion) {
		this.proportion = proportion;
		// The new ratio is applied to the current rect at once, so a shape already on screen is
		// reshaped.
		adjustProportions();
		if (listener != null) listener.onPropertiesChanged();
	}

	public float getProportion() {
		return proportion;
	}

	public void setProportionId(int id) {
		proportionId = id;
	}

	public int getProportionId() {
		return proportionId;
	}

	/**
	 * Returns the live rect, so changes made through it alter the preview and the next command.
	 */
	public RectF getPrimitiveRect() {
		return primitiveRect;
	}

	public boolean isLineNeedArrow() {
		return lineNeedArrow;
	}

	public void setLineNeedArrow(boolean lineNeedArrow) {
		this.lineNeedArrow = lineNeedArrow;
		if (listener != null) listener.onPropertiesChanged();
	}

	@Override
	public boolean isOnLongEditingState() {
		// Stays true through the whole preview, including the positioning phase after drawFinish.
		return hasPreview;
	}

}
