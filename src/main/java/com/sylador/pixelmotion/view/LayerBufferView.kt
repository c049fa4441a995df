/*
 * Draws one layer's bitmap over a checker pattern, scaled to fill the view as far as its aspect
 * ratio allows. Drawing goes through an offscreen bitmap that is reused between draws and
 * recreated only when missing or resized. Nothing is drawn until layer is set and the view has a
 * non-zero size.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.frame.FrameLayer
import kotlinx.coroutines.runBlocking
import app.util.PaintFactory

class LayerBufferView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private val rect = RectF()
    var bufferBitmap: Bitmap? = null
    var bufferBitmapCanvas: Canvas? = null

    var layer: FrameLayer? = null

    private var bottom: Boolean = false

    fun setBottom(bottom: Boolean) {
        this.bottom = bottom
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val layer = this.layer ?: return

        var bufferBitmap = this.bufferBitmap
        var bufferCanvas = this.bufferBitmapCanvas
        // Allocated when no canvas is set or the view's size has changed, at the view's size.
        if (bufferCanvas == null || bufferBitmap!!.width != width || bufferBitmap.height != height) {
            bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bufferCanvas = Canvas(bufferBitmap)
            this.bufferBitmap = bufferBitmap
            this.bufferBitmapCanvas = bufferCanvas
        }

        val checkerPaint = PaintFactory.createCheckerPaint()
        // Clears the reused buffer and gives transparent pixels a checker backdrop.
        bufferCanvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), checkerPaint)
        var bitmap = layer.workBitmap
        if (bitmap == null) {
            // Blocks the drawing thread until loadBitmap returns; on null only the checker pattern
            // is drawn.
            bitmap = runBlocking {
                layer.loadBitmap()
            }
        }
        if (bitmap != null) {
            val bw = bitmap.width
            val bh = bitmap.height

            // fit the bitmap into the view, keeping its aspect ratio
            if (bw.toFloat() / bh > width.toFloat() / height) {
                val h = width * bh / bw
                val top = (height - h) / 2f
                rect.set(0f, top, width.toFloat(), top + h)
            } else {
                // The bitmap is taller than the view or has the same aspect, so it takes the full
                // height, with its width scaled in integer math and centered. A 32x32 bitmap in a
                // 200x100 view gives w = 100 and left = 50.
                val w = height * bw / bh
                val left = (width - w) / 2f
                rect.set(left, 0f, left + w, height.toFloat())
            }
            bufferCanvas.drawBitmap(bitmap, null, rect, null)
        }
        canvas.drawBitmap(bufferBitmap!!, 0f, 0f, null)
    }
}
