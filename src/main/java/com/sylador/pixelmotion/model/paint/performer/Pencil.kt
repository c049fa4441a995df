/*
 * Records freehand strokes as a Path and can also build a second, mirrored path, either reflected
 * across a line set by two guides or turned half a circle around one centre guide. onStartDraw
 * resets the shared path, reflectedPath, startPoint and lastPoint state, and in a symmetry mode
 * with no guides it places them and switches the gesture into guide dragging. onDrawProgress then
 * either moves that guide or extends both paths. drawFinish copies everything into a
 * PencilOperation and resets the state. drawPathWithPaint draws either the paths or, for a stroke
 * that never moved, squares at its start points.
 */
package com.sylador.pixelmotion.model.paint.performer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.ViewGroup
import app.frame.Project
import app.paint.operation.PencilOperation
import app.paint.settings.PencilSettingsView
import app.paint.settings.SettingsView
import app.util.PaintFactory
import com.sylador.pixelmotion.model.paint.performer.util.GuideCollectionHelper
import com.sylador.pixelmotion.model.paint.performer.util.TransformationGuide
import kotlin.math.abs

open class Pencil : PaintPerformer(), GuideCollectionHelper.Callback {
    /**
     * Set only once a move has added a segment, so a stroke left false is a tap; it both gates the
     * preview and decides whether start points are passed on (tap) or null (path).
     */
    private var previewPending = false

    var strokeWidth: Float = 1f
        set(value) {
            // Zero or negative widths are ignored and the previous width stays; accepted values go
            // straight into the live paint.
            if (value <= 0) return
            field = value
            currentPaint.strokeWidth = value
        }

    private var draggingGuide = false
    var symmetryDrawingMode: SymmetryDrawingMode = SymmetryDrawingMode.NONE
        set(value) {
            field = value
            // Entering a symmetry mode drops the old guides, so the next touch in onStartDraw
            // places new ones; switching back to NONE keeps them.
            if (value != SymmetryDrawingMode.NONE) {
                guideHelper.clearGuides()
            }
        }

    /**
     * Color mode for pencil
     */
    enum class ColorMode {
        /**
         * Default mode, draw with the foreground color
         */
        DEFAULT,

        /**
         * Light mode, draw with biased to white color
         */
        LIGHT,

        /**
         * Dark mode, draw with biased to black color
         */
        DARK
    }

    /**
     * Both setters reapply the color mode so the paint always reflects the current mode and
     * amount.
     */
    var colorMode = ColorMode.DEFAULT
        set(value) {
            field = value
            applyColorMode()
        }
    var lightDarkAmount = 0.3f
        set(value) {
            field = value
            applyColorMode()
        }

    /**
     * The paint starts from the companion's foreground color with square caps and anti-aliasing
     * off; the antialias and strokeWidth setters change it later.
     */
    protected var currentPaint = Paint().apply {
        color = with(PaintPerformer.Companion) { foregroundColor }
        strokeWidth = this@Pencil.strokeWidth
        isAntiAlias = false
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.SQUARE
    }

    var isAntialias = false
        set(value) {
            field = value
            currentPaint.isAntiAlias = value
        }

    /**
     * startPoint is where the touch began; lastPoint is the last point actually added and is what
     * the movement threshold in onDrawProgress compares against.
     */
    private val startPoint = PointF()
    private val lastPoint = PointF()

    private val path = Path().apply { incReserve(1000) }
    private val reflectedPath = Path().apply { incReserve(1000) }
    private val guideHelper = GuideCollectionHelper(this)

    override fun drawFinish(
        destBitmap: Bitmap,
        from: PointF,
        to: PointF,
        project: Project
    ): PencilOperation? {
        // This gesture placed a new guide instead of drawing, so the release point fixes the
        // guide's final position and no operation is produced.
        if (draggingGuide) {
            draggingGuide = false
            when (symmetryDrawingMode) {
                is SymmetryDrawingMode.REFLECTION -> (symmetryDrawingMode as SymmetryDrawingMode.REFLECTION).segmentEnd
                    ?.position?.set(to)
                is SymmetryDrawingMode.ROTATION -> (symmetryDrawingMode as SymmetryDrawingMode.ROTATION).center
                    ?.position?.set(to)
                else -> {}
            }
            // A tap leaves both reflection guides on one point, which gives no line to mirror
            // across, so they are dropped and the next drag places them again.
            (symmetryDrawingMode as? SymmetryDrawingMode.REFLECTION)?.let {
                if (it.segmentStart?.position == it.segmentEnd?.position) guideHelper.clearGuides()
            }
            return null
        }
        // A true result from the helper means the gesture belonged to it, so no stroke is
        // recorded.
        if (guideHelper.drawFinish(from, to)) {
            return null
        }
        // The release point is appended without the 0.3 threshold, so the stroke always ends
        // exactly where the touch lifted.
        path.lineTo(to.x, to.y)
        if (symmetryDrawingMode is SymmetryDrawingMode.REFLECTION ||
                symmetryDrawingMode is SymmetryDrawingMode.ROTATION) {
            val mirroredPoint = mirrorPoint(to.x, to.y)
            reflectedPath.lineTo(mirroredPoint[0], mirroredPoint[1])
        }

        // Copies are taken because the live paths, paint and points are reset below and reused by
        // the next stroke.
        val pathCopy = Path(path)
        val reflectedPathCopy = Path(reflectedPath)
        val paintCopy = Paint(currentPaint)
        // With movement, the start point is null and the operation draws the path; a plain tap
        // keeps it so a single square is drawn.
        val startPointCopy = if (previewPending) {
            null
        } else {
            PointF(startPoint.x, startPoint.y)
        }
        val reflectedStartPointCopy = if (previewPending || symmetryDrawingMode == SymmetryDrawingMode.NONE) {
            null
        } else {
            val mirroredPoint = mirrorPoint(startPoint.x, startPoint.y)
            PointF(mirroredPoint[0], mirroredPoint[1])
        }
        val operation = PencilOperation(
            pathCopy,
            reflectedPathCopy,
            paintCopy,
            startPointCopy,
            reflectedStartPointCopy
        )

        path.reset()
        reflectedPath.reset()
        // Paths and points are cleared so the next stroke starts from a clean state.
        startPoint.set(Float.MIN_VALUE, Float.MIN_VALUE)
        lastPoint.set(Float.MIN_VALUE, Float.MIN_VALUE)
        previewPending = false
        return operation
    }

    /**
     * For an amount of 0.3, LIGHT paints white with alpha 76 (255 * 0.3 = 76.5, truncated) and
     * DARK multiplies by gray 178 (255 * 0.7 = 178.5). SRC_ATOP only lightens where the
     * destination already has alpha. DEFAULT removes the xfermode and uses the foreground color.
     */
    private fun applyColorMode() {
        when (colorMode) {
            ColorMode.DEFAULT -> {
                currentPaint.xfermode = null
                currentPaint.color = with(PaintPerformer.Companion) { foregroundColor }
            }
            ColorMode.LIGHT -> {
                currentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
                val rgb = (255 * lightDarkAmount).toInt()
                currentPaint.color = Color.argb(rgb, 255, 255, 255)
            }
            ColorMode.DARK -> {
                currentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
                val rgb = (255 * (1 - lightDarkAmount)).toInt()
                currentPaint.color = Color.argb(255, rgb, rgb, rgb)
            }
        }
    }

    sealed class SymmetryDrawingMode {
        object NONE : SymmetryDrawingMode()

        class REFLECTION(
            var segmentStart: TransformationGuide?,
            var segmentEnd: TransformationGuide?
        ) : SymmetryDrawingMode()

        class ROTATION(
            var center: TransformationGuide?
        ) : SymmetryDrawingMode()
    }

    private val reflectedPointBuffer = FloatArray(2)
    /**
     * Returns one shared buffer, so callers read both values before calling again. For REFLECTION,
     * the line through the two guides is written as dy*x + dx*y + k = 0, the point's foot on that
     * line is found, and the point is mirrored through it. For example, guides (0,0) and (0,10)
     * give dy=10, dx=0, k=0, and (3,4) maps to (-3,4). A missing guide counts as coordinate 0.
     */
    private fun mirrorPoint(x: Float, y: Float): FloatArray {
        when (val m = symmetryDrawingMode) {
            is SymmetryDrawingMode.REFLECTION -> {
                val line1x = m.segmentStart?.position?.x ?: 0f
                val line1y = m.segmentStart?.position?.y ?: 0f
                val line2x = m.segmentEnd?.position?.x ?: 0f
                val line2y = m.segmentEnd?.position?.y ?: 0f
                val dy = (line2y - line1y)
                val dx = (line1x - line2x)
                val k = line2x * line1y - line1x * line2y
                // projection of the point onto the line dy * x + dx * y + k = 0
                val xx = ((dx * x - dy * y) * dx - dy * k) / (dy * dy + dx * dx)
                val yy = (dy * (-dx * x + dy * y) - dx * k) / (dy * dy + dx * dx)
                reflectedPointBuffer[0] = -x + 2 * xx
                reflectedPointBuffer[1] = -y + 2 * yy
            }
            is SymmetryDrawingMode.ROTATION -> {
                val centerPos = m.center?.position ?: PointF()
                // A point reflection through the centre is a half turn: with centre (5,5), the
                // point (7,5) maps to (3,5).
                reflectedPointBuffer[0] = -x + 2 * centerPos.x
                reflectedPointBuffer[1] = -y + 2 * centerPos.y
            }
            // NONE returns the point unchanged.
            SymmetryDrawingMode.NONE -> {
                reflectedPointBuffer[0] = x
                reflectedPointBuffer[1] = y
            }
        }
        return reflectedPointBuffer
    }

    /**
     * The values go through the property setters, so the paint is updated. The color mode is
     * stored by ordinal, matching savePrefs.
     */
    override fun loadPrefs(prefs: SharedPreferences) {
        strokeWidth = prefs.getFloat("pencil_stroke_width", 1f)
        isAntialias = prefs.getBoolean("pencil_antialias", false)
        colorMode = ColorMode.values()[prefs.getInt("pencil_color_mode", 0)]
        lightDarkAmount = prefs.getFloat("light_dark_amount", 0.3f)
    }

    override fun savePrefs(editor: SharedPreferences.Editor) {
        editor.putFloat("pencil_stroke_width", strokeWidth)
        editor.putBoolean("pencil_antialias", isAntialias)
        editor.putInt("pencil_color_mode", colorMode.ordinal)
        editor.putFloat("light_dark_amount", lightDarkAmount)
    }

    override fun constructSettingsView(
        context: Context,
        parent: ViewGroup
    ): SettingsView {
        return PencilSettingsView(context, this, parent)
    }

    /**
     * Guide positions are in bitmap units and are turned into view units as (pos -
     * visibleRect.left) * scale; for example left 10, scale 4 and x 12 give 8.
     */
    override fun drawPostDrawStep(canvas: Canvas, scale: Float, visibleRect: RectF) {
        when (symmetryDrawingMode) {
            is SymmetryDrawingMode.REFLECTION -> {
                (symmetryDrawingMode as SymmetryDrawingMode.REFLECTION).let {
                    // If either reflection guide is missing, neither the line nor the guide
                    // handles are drawn.
                    if (it.segmentStart == null ||
                            it.segmentEnd == null) return@let

                    val p = PaintFactory.obtainPaint()
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = 3f
                    p.color = Color.WHITE

                    val lineStartX = it.segmentStart!!.position.x
                    val lineStartY = it.segmentStart!!.position.y
                    val lineEndX = it.segmentEnd!!.position.x
                    val lineEndY = it.segmentEnd!!.position.y

                    val lineStartXInView = -visibleRect.left * scale + lineStartX * scale
                    val lineStartYInView = -visibleRect.top * scale + lineStartY * scale
                    val lineEndXInView = -visibleRect.left * scale + lineEndX * scale
                    val lineEndYInView = -visibleRect.top * scale + lineEndY * scale
                    // A 3-wide white line with a 1-wide black line on top keeps the axis visible
                    // on both light and dark artwork.
                    canvas.drawLine(
                        lineStartXInView,
                        lineStartYInView,
                        lineEndXInView,
                        lineEndYInView,
                        p
                    )
                    p.strokeWidth = 1f
                    p.color = Color.BLACK
                    canvas.drawLine(
                        lineStartXInView,
                        lineStartYInView,
                        lineEndXInView,
                        lineEndYInView,
                        p
                    )
                    guideHelper.drawPostDrawStep(canvas, scale, visibleRect)
                }
            }
            is SymmetryDrawingMode.ROTATION -> {
                guideHelper.drawPostDrawStep(canvas, scale, visibleRect)
            }
            else -> {}
        }
    }

    /**
     * Guides are the only thing drawn after the image, so their presence decides this.
     */
    override fun hasPostDrawStep(): Boolean {
        return guideHelper.hasGuides()
    }

    /**
     * hasPreview is the same as previewPending, so inside this branch both start points are always
     * null and the preview always draws the live paths.
     */
    override fun drawPreview(canvas: Canvas) {
        if (hasPreview()) {
            val startPointCopy = if (previewPending) {
                null
            } else {
                startPoint
            }
            val reflectedStartPointCopy = if (previewPending || symmetryDrawingMode == SymmetryDrawingMode.NONE) {
                null
            } else {
                val mirroredPoint = mirrorPoint(startPoint.x, startPoint.y)
                PointF(mirroredPoint[0], mirroredPoint[1])
            }
            drawPathWithPaint(canvas, path, reflectedPath, currentPaint,
                startPointCopy, reflectedStartPointCopy)
        }
    }

    override fun hasPreview(): Boolean {
        return previewPending
    }

    /**
     * The foreground is read again only in DEFAULT mode; LIGHT and DARK keep their fixed white or
     * gray.
     */
    override fun updateForegroundColor() {
        super.updateForegroundColor()
        applyColorMode()
    }

    /**
     * Only the paths and the preview flag are cleared; the start points, the guides and the
     * dragging state are left as they are.
     */
    override fun reset() {
        path.reset()
        reflectedPath.reset()
        previewPending = false
    }

    override fun getStartDrawAfterMinimalShift(): Boolean = false

    /**
     * In a symmetry mode with guides present, the touch is handed to the helper, which may take it
     * in drawFinish or onDrawProgress. With no guides, new ones are created at the touch point.
     * For REFLECTION both guides start at the same spot and the drag moves the end guide.
     */
    override fun onStartDraw(destBitmap: Bitmap, position: PointF, scale: Float) {
        previewPending = false
        startPoint.set(position)
        lastPoint.set(position)
        path.reset()
        path.moveTo(position.x, position.y)
        reflectedPath.reset()
        if (symmetryDrawingMode != SymmetryDrawingMode.NONE) {
            val mirroredPoint = mirrorPoint(position.x, position.y)
            reflectedPath.moveTo(mirroredPoint[0], mirroredPoint[1])
            if (guideHelper.hasGuides()) {
                guideHelper.onStartDraw(position)
            } else {
                draggingGuide = true
                when (symmetryDrawingMode) {
                    is SymmetryDrawingMode.REFLECTION -> (symmetryDrawingMode as SymmetryDrawingMode.REFLECTION).let { m ->
                        m.segmentStart = guideHelper.addGuide(position.x, position.y)
                        m.segmentEnd = guideHelper.addGuide(position.x, position.y)
                    }
                    is SymmetryDrawingMode.ROTATION -> (symmetryDrawingMode as SymmetryDrawingMode.ROTATION).let { m ->
                        m.center = guideHelper.addGuide(position.x, position.y)
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onDrawProgress(destBitmap: Bitmap, from: PointF, to: PointF) {
        // While a new guide is being placed, each move drags it and nothing is drawn.
        if (draggingGuide) {
            when (symmetryDrawingMode) {
                is SymmetryDrawingMode.REFLECTION -> (symmetryDrawingMode as SymmetryDrawingMode.REFLECTION).segmentEnd
                    ?.position?.set(to)
                is SymmetryDrawingMode.ROTATION -> (symmetryDrawingMode as SymmetryDrawingMode.ROTATION).center
                    ?.position?.set(to)
                else -> {}
            }
            return
        }
        if (guideHelper.onDrawProgress(from, to)) {
            return
        }
        // Moves of less than 0.3 on both axes are skipped. From last (10,10), the point
        // (10.2,10.25) is ignored, but (10.5,10.1) is added because x moved 0.5.
        if (abs(to.x - lastPoint.x) < 0.3 && abs(to.y - lastPoint.y) < 0.3) {
            return
        }
        lastPoint.set(to)
        path.lineTo(to.x, to.y)
        if (symmetryDrawingMode is SymmetryDrawingMode.REFLECTION ||
                symmetryDrawingMode is SymmetryDrawingMode.ROTATION) {
            val mirroredPoint = mirrorPoint(to.x, to.y)
            reflectedPath.lineTo(mirroredPoint[0], mirroredPoint[1])
        }
        previewPending = true
    }

    /**
     * No action is needed here, since mirrorPoint reads guide positions afresh on every call.
     */
    override fun onGuideMoved(guide: TransformationGuide, fromX: Float, fromY: Float) {

    }

    companion object {
        /**
         * This changes the style of the paint it is given: FILL for the squares, STROKE for the
         * paths. The squares have side strokeWidth; a width of 3 covers x - 1.5 to x + 1.5.
         */
        fun drawPathWithPaint(
            destBitmapCanvas: Canvas,
            path: Path,
            reflectedPath: Path,
            paint: Paint,
            startPoint: PointF?,
            reflectedStartPoint: PointF?
        ) {
            if (startPoint != null) { // a stroke without movement is drawn as squares at its start points
                paint.style = Paint.Style.FILL
                val halfWidth = paint.strokeWidth / 2
                destBitmapCanvas.drawRect(
                    startPoint.x - halfWidth, startPoint.y - halfWidth,
                    startPoint.x + halfWidth, startPoint.y + halfWidth, paint
                )
                if (reflectedStartPoint != null) {
                    destBitmapCanvas.drawRect(
                        reflectedStartPoint.x - halfWidth, reflectedStartPoint.y - halfWidth,
                        reflectedStartPoint.x + halfWidth, reflectedStartPoint.y + halfWidth, paint
                    )
                }
            } else {
                paint.style = Paint.Style.STROKE
                destBitmapCanvas.drawPath(path, paint)
                // The reflected path stays empty when no symmetry mode added points to it, and it
                // is then skipped.
                if (!reflectedPath.isEmpty) {
                    destBitmapCanvas.drawPath(reflectedPath, paint)
                }
            }
        }
    }
}
