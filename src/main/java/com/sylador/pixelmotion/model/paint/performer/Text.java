/*
 * Provides a paint tool that places and resizes a block of text, possibly multi-line, on the
 * canvas and commits it as a TextOperation. A first touch enters a long editing state and anchors
 * the text's top-left corner. Dragging moves that anchor until the first drawFinish marks the text
 * as started; after that, touches go to a ResizeTransformationHelper, which reports size and
 * position changes back through the width, height, left and top setters. Font settings live in one
 * Paint whose measured, unscaled size is kept in baseWidth and baseHeight, while widthScale and
 * heightScale stretch it at draw time. Every visible change is reported to an optional listener.
 */
package com.sylador.pixelmotion.model.paint.performer;

import app.editor.instrument.InstrumentPanel;
import app.editor.instrument.TextPreviewPanel;
import app.frame.Project;
import app.paint.operation.PaintOperation;
import app.paint.operation.TextOperation;
import app.paint.settings.SettingsView;
import app.paint.settings.TextSettingsView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.sylador.pixelmotion.model.paint.performer.util.ResizeTransformationHelper;

import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class Text extends PaintPerformer implements ResizeTransformationHelper.Callback {
     public static final Companion Companion = new Companion();
     private static final String TEXT_SIZE_KEY = "text_size";
     private static final String TYPEFACE_KEY = "text_typeface";
     /**
      * Scratch objects shared by every instance and by Companion. Each measuring call overwrites
      * them, so their values must be read before the next measurement.
      */
     private static final Rect textBoundsRect = new Rect();
     private static final PointF textBoundsPoint = new PointF();
     private boolean antialias;
     private boolean subpixel;
     /**
      * Unscaled size of the whole text block as last measured by updateBounds; getWidth and
      * getHeight multiply these by the scale factors.
      */
     private float baseHeight;
     private float baseWidth;
     private Align align;
     /**
      * Stretch factors applied when drawing; reset restores both to 1.
      */
     private float heightScale;
     private float left;
     private PaintPerformer.PaintPerformerListener listener;
     private float textSize;
     /**
      * False while the anchor still follows the finger. The first drawFinish sets it, after which
      * touches resize the text instead of moving it.
      */
     private boolean started;
    private float top;
     private final ResizeTransformationHelper transformHelper;
     private String typeface;
     private float widthScale;
     private final Paint paint;
     private String text;

    public static enum Align {
        LEFT,
        RIGHT,
        CENTER
    }

    public static final class Companion {
        private Companion() { }

        /**
         * Measures the unscaled block and writes it into pointF: width is the widest line's bound
         * width and height is the sum of every line's bound height. Example: lines with bounds
         * 40x12 and 60x14 give (60, 26). Empty text, or text made only of newlines, gives (0, 0).
         */
        public final void calcBounds(String str, Paint paint, PointF pointF) {
            // Split into lines, dropping trailing empty ones
            List<String> lines = new Regex("\n").split(str, 0);
            // The split keeps trailing empty pieces, so "ab\n\n" yields ["ab", "", ""]; this block
            // keeps lines only up to the last non-empty one.
            trimTrailingEmpty:
            {
                if (!lines.isEmpty()) {
                    ListIterator<String> listIterator = lines.listIterator(lines.size());
                    while (listIterator.hasPrevious()) {
                        if (listIterator.previous().length() != 0) {
                            // After previous(), nextIndex() is the index of the line just
                            // returned, so adding 1 gives the number of lines to keep; index 0 in
                            // the example keeps one line.
                            lines = CollectionsKt.take(lines, listIterator.nextIndex() + 1);
                            break trimTrailingEmpty;
                        }
                    }
                }
                // Reached only when every line is empty or there are none, since the break skips
                // it otherwise.
                lines = CollectionsKt.emptyList();
            }
            float width = 0.0f;
            float height = 0.0f;
            for (String textLine : lines) {
                paint.getTextBounds(textLine, 0, textLine.length(), Text.textBoundsRect);
                height += Text.textBoundsRect.height();
                if (Text.textBoundsRect.width() > width) {
                    width = Text.textBoundsRect.width();
                }
            }
            pointF.set(width, height);
        }

        /**
         * Draws str translated to (x, y) and scaled by (scaleX, scaleY). The last line's baseline sits at
         * the summed bound height, and each earlier line is drawn one font spacing higher. Lines
         * are aligned within the widest line's width.
         */
        public final void drawText(Canvas canvas, String str, float x, float y, float scaleX, float scaleY, Paint paint, Align align) {
            float textLineX;
            // The result is read straight away because the loop below reuses the shared rect and
            // later calls overwrite the shared point.
            calcBounds(str, paint, Text.textBoundsPoint);
            float width = Text.textBoundsPoint.x;
            float height = Text.textBoundsPoint.y;
            canvas.save();
            canvas.translate(x, y);
            // Scaling after translating keeps (x, y) fixed as the top-left anchor while the block
            // is resized.
            canvas.scale(scaleX, scaleY);
            // Split into lines, dropping trailing empty ones
            List<String> lines = new Regex("\n").split(str, 0);
            trimTrailingEmpty:
            {
                if (!lines.isEmpty()) {
                    ListIterator<String> listIterator = lines.listIterator(lines.size());
                    while (listIterator.hasPrevious()) {
                        if (listIterator.previous().length() != 0) {
                            lines = CollectionsKt.take(lines, listIterator.nextIndex() + 1);
                            break trimTrailingEmpty;
                        }
                    }
                }
                lines = CollectionsKt.emptyList();
            }
            String[] array = lines.toArray(new String[0]);
            // Walks from the last line to the first, so height starts at the bottom baseline and
            // drops by the font spacing for each line.
            int length = array.length - 1;
            if (length >= 0) {
                int i = length;
                while (true) {
                    int i2 = i - 1;
                    String textLine = array[i];
                    switch (align) {
                        case LEFT:
                            textLineX = 0.0f;
                            break;
                        case RIGHT:
                            paint.getTextBounds(textLine, 0, textLine.length(), Text.textBoundsRect);
                            textLineX = width - Text.textBoundsRect.width();
                            break;
                        case CENTER:
                            paint.getTextBounds(textLine, 0, textLine.length(), Text.textBoundsRect);
                            textLineX = (width - Text.textBoundsRect.width()) / 2.0f;
                            break;
                        default:
                            textLineX = 0.0f;
                            break;
                    }
                    canvas.drawText(textLine, textLineX, height, paint);
                    height -= paint.getFontSpacing();
                    if (i2 < 0) {
                        break;
                    }
                    i = i2;
                }
            }
            // Undoes the translate and scale so later drawing on the canvas is unaffected.
            canvas.restore();
        }
    }

    /**
     * Starts with the text "Text" at size 20 and unit scale. No typeface or color is applied to
     * the Paint here; setTypeface and updateForegroundColor do that.
     */
    public Text() {
        this.text = "Text";
        this.transformHelper = new ResizeTransformationHelper(this);
        this.paint = new Paint();
        this.textSize = 20.0f;
        this.typeface = "sans";
        this.align = Align.LEFT;
        this.widthScale = 1.0f;
        this.heightScale = 1.0f;
        this.paint.setTextSize(20.0f);
        this.paint.setSubpixelText(this.antialias);
        this.paint.setAntiAlias(this.antialias);
    }

    /**
     * Re-measures the current text with the current Paint. Each setter that changes text, size or
     * typeface calls it before refreshing the helper's coordinates, so the helper sees the new
     * size.
     */
    private final void updateBounds() {
        Companion.calcBounds(this.text, this.paint, textBoundsPoint);
        this.baseWidth = textBoundsPoint.x;
        this.baseHeight = textBoundsPoint.y;
    }

    @Override
    public InstrumentPanel constructActionModeController() {
        return new TextPreviewPanel(this);
    }

    @Override
    protected SettingsView constructSettingsView(Context context, ViewGroup viewGroup) {
        return new TextSettingsView(context, this, viewGroup);
    }

    /**
     * The first finish fixes the anchor at the release point and switches to resize mode. Later
     * finishes go to the helper and notify the listener only when it reports a handled drag.
     * Returning null means nothing is committed until finishEditing.
     */
    @Override
    public PaintOperation drawFinish(Bitmap destBitmap, PointF from, PointF to, Project project) {
        if (this.started) {
            if (this.transformHelper.drawFinish(from, to)) {
                PaintPerformer.PaintPerformerListener listener = this.listener;
                if (listener != null) {
                    listener.onDrawFinish();
                }
            }
        } else {
            setLeft(to.x);
            setTop(to.y);
            this.transformHelper.updateCoords();
            this.started = true;
        }
        return null;
    }

    @Override
    public void drawPostDrawStep(Canvas canvas, float scale, RectF visibleRect) {
        this.transformHelper.drawPostDrawStep(canvas, scale, visibleRect);
    }

    @Override
    public void drawPreview(Canvas canvas) {
        Companion.drawText(canvas, this.text, getLeft(), getTop(), this.widthScale, this.heightScale, this.paint, this.align);
    }

    /**
     * Leaves editing and returns the operation to commit; the Paint is copied, so later setting
     * changes don't alter the committed text.
     */
    @Override
    public PaintOperation finishEditing() {
        setOnLongEditingState(false);
        this.started = false;
        return new TextOperation(this.text, getLeft(), getTop(), this.widthScale, this.heightScale, new Paint(this.paint), this.align);
    }

    public final Align getAlign() {
        return this.align;
    }

    @Override
    public float getHeight() {
        // Scaled height; setHeight inverts this, e.g. a baseHeight of 20 and setHeight(30) give a
        // heightScale of 1.5.
        return this.baseHeight * this.heightScale;
    }

    @Override
    public float getLeft() {
        return this.left;
    }

    public final PaintPerformer.PaintPerformerListener getListener() {
        return this.listener;
    }

    public final String getText() {
        return this.text;
    }

    public final float getTextSize() {
        return this.textSize;
    }

    @Override
    public float getTop() {
        return this.top;
    }

    public final String getTypeface() {
        return this.typeface;
    }

    @Override
    public float getWidth() {
        return this.baseWidth * this.widthScale;
    }

    @Override
    public boolean hasPostDrawStep() {
        // Guides and preview are drawn only while the text is being edited.
        return isOnLongEditingState();
    }

    @Override
    public boolean hasPreview() {
        return isOnLongEditingState();
    }

    public final boolean isAntialias() {
        return this.antialias;
    }

    public final boolean isMultiline() {
        // True when the text holds at least one newline, trailing ones included, even though
        // trailing newlines add no drawn line.
        return this.text.indexOf("\n") != -1;
    }

    public final boolean isSubpixel() {
        return this.subpixel;
    }

    @Override
    public void loadPrefs(SharedPreferences sharedPreferences) {
        // When nothing is saved, the defaults are the "sans" typeface and size 16. Both setters
        // re-measure and notify the listener.
        setTypeface(sharedPreferences.getString(TYPEFACE_KEY, "sans"));
        setTextSize(sharedPreferences.getFloat(TEXT_SIZE_KEY, 16.0f));
        super.loadPrefs(sharedPreferences);
    }

    @Override
    public void onDrawProgress(Bitmap destBitmap, PointF from, PointF to) {
        // Before the first finish, the drag relocates the anchor; after it, the helper gets the
        // move, which may resize or reposition the text through the setters.
        if (this.started) {
            this.transformHelper.onDrawProgress(from, to);
        } else {
            setLeft(to.x);
            setTop(to.y);
            this.transformHelper.updateCoords();
        }
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onDrawProgress();
        }
    }

    @Override
    public void onStartDraw(Bitmap destBitmap, PointF position, float scale) {
        // A touch during editing doesn't start a new block; it reaches the helper only once
        // placement is finished.
        if (isOnLongEditingState()) {
            PaintPerformer.PaintPerformerListener listener = this.listener;
            if (listener != null) {
                listener.onDrawProgress();
            }
            if (this.started) {
                this.transformHelper.onStartDraw(position);
                return;
            }
            return;
        }
        // A touch outside editing starts a new text block anchored at the touch point. The block
        // is measured before the helper's coordinates are refreshed.
        setOnLongEditingState(true);
        setLeft(position.x);
        setTop(position.y);
        updateBounds();
        this.transformHelper.updateCoords();
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onStartDraw();
        }
    }

    @Override
    public void reset() {
        // Leaves editing and restores placement mode and unit scale; the text, font and position
        // are kept.
        setOnLongEditingState(false);
        this.started = false;
        this.widthScale = 1.0f;
        this.heightScale = 1.0f;
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void savePrefs(SharedPreferences.Editor editor) {
        editor.putString(TYPEFACE_KEY, this.typeface);
        editor.putFloat(TEXT_SIZE_KEY, this.textSize);
        super.savePrefs(editor);
    }

    public final void setAlign(Align align) {
        this.align = align;
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setAntialias(boolean antialias) {
        this.paint.setAntiAlias(antialias);
        this.antialias = antialias;
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    @Override
    public void setHeight(float height) {
        this.heightScale = height / this.baseHeight;
    }

    @Override
    public void setLeft(float left) {
        this.left = left;
    }

    public final void setListener(PaintPerformer.PaintPerformerListener listener) {
        this.listener = listener;
    }

    public final void setSubpixel(boolean subpixel) {
        this.paint.setSubpixelText(subpixel);
        this.subpixel = subpixel;
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setText(String text) {
        this.text = text;
        updateBounds();
        this.transformHelper.updateCoords();
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    public final void setTextSize(float textSize) {
        this.paint.setTextSize(textSize);
        this.textSize = textSize;
        updateBounds();
        this.transformHelper.updateCoords();
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    @Override
    public void setTop(float top) {
        this.top = top;
    }

    public final void setTypeface(String typeface) {
        // The string is passed as a family name such as "sans".
        this.paint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
        this.typeface = typeface;
        updateBounds();
        this.transformHelper.updateCoords();
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }

    @Override
    public void setWidth(float width) {
        // The scale is derived from the unscaled width, so a width of 100 over a baseWidth of 50
        // stores 2.
        this.widthScale = width / this.baseWidth;
    }

    @Override
    public void updateForegroundColor() {
        super.updateForegroundColor();
        // The committed TextOperation copies this Paint, so the color in effect at finishEditing
        // is the one that is kept.
        this.paint.setColor(PaintPerformer.Companion.getForegroundColor());
        PaintPerformer.PaintPerformerListener listener = this.listener;
        if (listener != null) {
            listener.onPropertiesChanged();
        }
    }
}
