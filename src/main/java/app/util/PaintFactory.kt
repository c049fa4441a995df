package app.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader

/**
 * Paints and transfer modes shared by the drawing code.
 */
object PaintFactory {
    val srcXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    val dstInXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    val dstOutXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

    /** A scratch matrix for callers on the UI thread. */
    val sharedMatrix = Matrix()

    private val checkerLight = Color.rgb(255, 255, 255)
    private val checkerDark = Color.rgb(204, 204, 204)

    /** A new default Paint each time, so an xfermode or colour a caller left set never leaks. */
    fun obtainPaint(): Paint = Paint()

    /** A paint that replaces the destination pixels (SRC). */
    fun createSrcPaint(): Paint = Paint().apply { xfermode = srcXfermode }

    /** Cuts the source's shape out of the destination. */
    fun obtainCutXfermode(): PorterDuffXfermode = dstOutXfermode

    /** Takes the source's shape away from a mask. */
    fun subtractXfermode(): PorterDuffXfermode = dstOutXfermode

    /** 2x2 pixels, one per checker cell; the caller scales the shader to the cell size it wants. */
    fun createCheckerBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, checkerLight)
        bitmap.setPixel(1, 1, checkerLight)
        bitmap.setPixel(1, 0, checkerDark)
        bitmap.setPixel(0, 1, checkerDark)
        return bitmap
    }

    /** A paint that tiles 8 px checker cells, drawn under translucent colours. */
    fun createCheckerPaint(): Paint {
        val cell = 8
        val bitmap = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(checkerLight)
        for (y in 0 until cell * 2) for (x in 0 until cell * 2) {
            if ((x / cell + y / cell) % 2 == 1) bitmap.setPixel(x, y, checkerDark)
        }
        return Paint().apply {
            isFilterBitmap = false
            shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }
}
