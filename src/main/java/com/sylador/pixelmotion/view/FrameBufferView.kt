/*
 * Renders a frame preview into an offscreen bitmap, then copies it to the view. It draws a gray
 * surround, four dark squares in each of the top and bottom padding strips, and a
 * checker-patterned box. On top of the box go the project background color and each visible layer
 * scaled to fit. The buffer bitmap and canvas are kept between draws and recreated only when
 * missing or when the view size no longer matches them. Nothing is drawn until frame is set and
 * the view has a non-zero size.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.frame.Frame
import kotlinx.coroutines.runBlocking
import app.util.DisplayUtils
import app.util.PaintFactory

class FrameBufferView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    var bufferBitmap: Bitmap? = null
    var bufferBitmapCanvas: Canvas? = null
    private val rect = RectF()
    private val paint = Paint()
    /**
     * Setting this does not invalidate the view, so a redraw must be requested separately.
     */
    var frame: Frame? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val frame = this.frame ?: return

        var bufferBitmap = this.bufferBitmap
        var bufferCanvas = this.bufferBitmapCanvas
        // The buffer is allocated when no canvas is set or the view's size has changed, sized to
        // the view at that moment.
        if (bufferCanvas == null || bufferBitmap!!.width != width || bufferBitmap.height != height) {
            bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bufferCanvas = Canvas(bufferBitmap)
            this.bufferBitmap = bufferBitmap
            this.bufferBitmapCanvas = bufferCanvas
        }

        // The reused buffer still holds the previous draw, so it is cleared to gray first.
        bufferCanvas.drawColor(Color.rgb(0x77, 0x77, 0x77))

        val paddingX = DisplayUtils.dpToPx(context, 6)
        val paddingY = DisplayUtils.dpToPx(context, 12)
        val boxWidth = width - paddingX * 2
        val boxHeight = height - paddingY * 2
        val edge = DisplayUtils.dpToPx(context, 2)
        // Fits a square in the top padding strip, leaving an edge margin above and below it.
        val squareSize = paddingY - edge * 2
        // Centers one square in each quarter of the width. For width 400 and squareSize 20, gap is
        // 40 and squares start at 40, 140, 240 and 340, because each step adds gap * 2 +
        // squareSize = 100.
        val gap = (width / 4 - squareSize) / 2

        // four small squares along the top edge
        run {
            paint.color = Color.rgb(0x55, 0x55, 0x55)
            rect.set(0f, 0f, squareSize.toFloat(), squareSize.toFloat())
            var squareX: Int = gap
            for (k in 0..3) {
                rect.offsetTo(squareX.toFloat(), edge.toFloat())
                bufferCanvas.drawRect(rect, paint)
                squareX += gap * 2 + squareSize
            }
        }

        // and four along the bottom edge, reusing the same square size and color
        run {
            // height - boxHeight is 2*paddingY, so this is boxHeight + paddingY + edge: inside the
            // bottom padding strip, edge below the box.
            val top = boxHeight + (height - boxHeight) / 2 + edge
            var squareX: Int = gap
            for (k in 0..3) {
                rect.offsetTo(squareX.toFloat(), top.toFloat())
                bufferCanvas.drawRect(rect, paint)
                squareX += gap * 2 + squareSize
            }
        }
        rect.set(0f, 0f, boxWidth.toFloat(), boxHeight.toFloat())
        rect.offset(paddingX.toFloat(), paddingY.toFloat())
        val checkerPaint = PaintFactory.createCheckerPaint()
        // The checker pattern shows through wherever the background and layers are transparent.
        bufferCanvas.drawRect(rect, checkerPaint)
        val bgColor = frame.project.background
        // A background of 0 skips the fill, leaving the checker pattern visible.
        if (bgColor != 0) {
            paint.color = bgColor
            bufferCanvas.drawRect(rect, paint)
        }
        // Layers are drawn in list order, so later ones cover earlier ones.
        for (layer in frame.layers) {
            if (layer.isHidden) continue
            var bitmap = layer.workBitmap
            if (bitmap == null) {
                // Blocks the drawing thread until loadBitmap returns; a null result skips the
                // layer.
                bitmap = runBlocking {
                    layer.loadBitmap()
                }
            }
            if (bitmap != null) {
                val bw = bitmap.width
                val bh = bitmap.height

                // fit the bitmap into the box, keeping its aspect ratio
                if (bw.toFloat() / bh > boxWidth.toFloat() / boxHeight) {
                    // The bitmap is wider than the box, so it takes the full box width, with its
                    // height scaled in integer math and centered. A 64x32 bitmap in a 300x200 box
                    // gives h = 150 and top = 25.
                    val h = bh * boxWidth / bw
                    val top = (boxHeight - h) / 2f
                    rect.set(0f, top, boxWidth.toFloat(), h + top)
                } else {
                    val w = bw * boxHeight / bh
                    val left = (boxWidth - w) / 2f
                    rect.set(left, 0f, w + left, boxHeight.toFloat())
                }
                // The fitted rect is relative to the box, so it is shifted by the padding.
                rect.offset(paddingX.toFloat(), paddingY.toFloat())
                bufferCanvas.drawBitmap(bitmap, null, rect, null)
            }
        }
        canvas.drawBitmap(bufferBitmap!!, 0f, 0f, null)
    }
}
