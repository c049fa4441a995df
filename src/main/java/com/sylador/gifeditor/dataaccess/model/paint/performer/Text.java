/*
 * Lets the user place a block of text on the image: the first touch shows it at that point, drags
 * move it, and finishEditing turns it into a TextPaintCommand. Until the first drawFinish the
 * origin jumps to each touch point; after it, positioningMode makes drags shift the origin by
 * their delta. drawPreview and the static drawText share one layout that puts the last line on the
 * origin's baseline and stacks the others above. Style changes go into currentPaint and notify the
 * listener; only typeface and size are saved to preferences.
 */
package com.sylador.gifeditor.dataaccess.model.paint.performer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sylador.gifeditor.dataaccess.model.paint.command.PaintCommand;
import com.sylador.gifeditor.dataaccess.model.paint.command.TextPaintCommand;

public class Text extends PaintPerformer {
	public static enum Align {
		LEFT, RIGHT, CENTER
	}

	/**
	 * Scratch bounds shared by all instances and overwritten by each getTextBounds call.
	 */
	private static Rect tmpRect = new Rect();
	private boolean hasPreview = false;
	private String text = "Text";
	private Point origin = new Point();
	private float textSize = 20;
	private boolean isAntialias = false;
	private boolean isSubpixel = false;
	/**
	 * A font family name, passed to Typeface.create with normal style.
	 */
	private String typeface = "sans";
	private Align align = Align.LEFT;
	private boolean positioningMode = false;
	private PaintPerformerListener listener = null;


	private Paint currentPaint = new Paint();
	private static final String KEY_TEXT_TYPEFACE = "text_typeface";
	private static final String KEY_TEXT_SIZE = "text_size";

	public Text() {
		currentPaint.setTextSize(textSize);
		currentPaint.setSubpixelText(isAntialias);
	}

	@Override
	public void loadPrefs(SharedPreferences prefs) {
		setTypeface(prefs.getString(KEY_TEXT_TYPEFACE, "sans"));
		// Falls back to 16 when nothing is saved, unlike the field's starting size of 20.
		setTextSize(prefs.getFloat(KEY_TEXT_SIZE, 16));
		super.loadPrefs(prefs);
	}

	@Override
	public void savePrefs(SharedPreferences.Editor editor) {
		editor.putString(KEY_TEXT_TYPEFACE, getTypeface());
		editor.putFloat(KEY_TEXT_SIZE, getTextSize());
		super.savePrefs(editor);
	}

	@Override
	public void updateForegroundColor() {
		super.updateForegroundColor();
		currentPaint.setColor(getForegroundColor());
		if (listener != null)
			listener.onPropertiesChanged();
	}

	@Override
	public void onStartDraw(Bitmap destBitmap, PointF fromPos) {
		if (hasPreview) {
			if (listener != null) listener.onDrawProgress();
		} else {
			hasPreview = true;
			// The first touch places the text there; when a preview already exists the origin is
			// kept so the text can be dragged from where it is.
			origin.set((int) fromPos.x, (int) fromPos.y);
			if (listener != null) listener.onStartDraw();
		}
	}

	@Override
	public void onDrawProgress(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		if (positioningMode) {
			origin.offset((int) (toPos.x - fromPos.x), (int) (toPos.y - fromPos.y));
		} else {
			// Before the first drawFinish the origin follows the finger directly, truncated to
			// whole pixels.
			origin.set((int) toPos.x, (int) toPos.y);
		}
		if (listener != null) listener.onDrawProgress();
	}

	@Override
	public PaintCommand drawFinish(Bitmap destBitmap, PointF fromPos, PointF toPos) {
		if (positioningMode) {
			origin.offset((int) (toPos.x - fromPos.x), (int) (toPos.y - fromPos.y));
		} else {
			origin.set((int) toPos.x, (int) toPos.y);
			// From now on drags offset the origin by the drag delta instead of jumping to the
			// touch point.
			positioningMode = true;
		}
		if (listener != null) listener.onDrawFinish();
		// Returns null; the text is only committed by finishEditing.
		return null;
	}

	public void drawPreview(Canvas canvas) {
		drawText(canvas, text, origin, currentPaint, align);
	}

	public PaintPerformerListener getListener() {
		return listener;
	}

	public void setListener(PaintPerformerListener listener) {
		this.listener = listener;
	}

	public PaintCommand finishEditing() {
		hasPreview = false;
		positioningMode = false;
		// Origin and paint are copied so later moves and setting changes do not alter the command.
		return new TextPaintCommand(text, new Point(origin.x, origin.y),
				new Paint(currentPaint), align);
	}

	// Lines are drawn bottom-up, the last line sitting on origin's baseline
	public static void drawText(Canvas canvas, String text, Point origin, Paint paint, Align align) {
		// String.split drops trailing empty strings, so trailing newlines add no lines and text
		// made only of newlines draws nothing.
		String[] lines = text.split("\n");
		float x = origin.x, y = origin.y;

		float width = 0;

		// width is the widest line's ink bounds from getTextBounds, used to place LEFT and RIGHT
		// lines relative to the origin.
		for (String line : lines) {
			paint.getTextBounds(line, 0, line.length(), tmpRect);
			if (tmpRect.width() > width)
				width = tmpRect.width();
		}

		for (int i = lines.length - 1; i >= 0; i--) {
			String line = lines[i];
			switch (align) {
				case LEFT:
					x = origin.x - width / 2;
					break;
				case RIGHT:
					paint.getTextBounds(line, 0, line.length(), tmpRect);
					x = origin.x + width / 2 - tmpRect.width();
					break;
				case CENTER:
					paint.getTextBounds(line, 0, line.length(), tmpRect);
					// tmpRect.width() is an int, so an odd width is halved with integer division,
					// e.g. 61 gives 30.
					x = origin.x - tmpRect.width() / 2;
					break;
			}
			canvas.drawText(line, x, y, paint);
			// With a font spacing of 23, three lines get baselines at origin.y, origin.y - 23 and
			// origin.y - 46.
			y -= paint.getFontSpacing();
		}
	}

	@Override
	public boolean hasPreview() {
		return hasPreview;
	}

	@Override
	public void reset() {
		hasPreview = false;
		positioningMode = false;
		// No command is produced; text and style settings are kept for the next placement.
		if (listener != null) listener.onReset();
	}

	@Override
	public boolean isOnLongEditingState() {
		return hasPreview;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		if (listener != null) listener.onPropertiesChanged();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float size) {
		currentPaint.setTextSize(size);
		this.textSize = size;
		if (listener != null) listener.onPropertiesChanged();
	}

	public boolean isAntialias() {
		return isAntialias;
	}

	public void setAntialias(boolean antialias) {
		currentPaint.setAntiAlias(antialias);
		this.isAntialias = antialias;
		if (listener != null) listener.onPropertiesChanged();
	}

	public boolean isSubpixel() {
		return isSubpixel;
	}

	public void setSubpixel(boolean isSubpixel) {
		currentPaint.setSubpixelText(isSubpixel);
		this.isSubpixel = isSubpixel;
		if (listener != null) listener.onPropertiesChanged();
	}

	public String getTypeface() {
		return typeface;
	}

	public void setTypeface(String typeface) {
		currentPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
		this.typeface = typeface;
		if (listener != null) listener.onPropertiesChanged();
	}

	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
		if (listener != null) listener.onPropertiesChanged();
	}

	public boolean isMultiline() {
		// True for any newline, even a trailing one that drawText drops.
		return text.indexOf("\n") != -1;
	}

	public Point getOrigin() {
		// Returns the live point, so changes made through it move the preview and the next
		// command.
		return origin;
	}
}
