/*
 * Draws the current frame of a Project into an offscreen bitmap the size of the view, then copies
 * that bitmap to the screen, and turns touch, mouse and wheel input into pan, zoom and drawing.
 * Pan and zoom live in three pieces of state that must change together: the offscreen canvas
 * matrix, scale (screen pixels per project pixel) and visibleRect (the shown area in project
 * pixels). panBy and zoomAt keep all three in step. Touch points are mapped into project pixels
 * and handed to the performer on top of paintPerformers. The operations that performer returns go
 * through sendPaintCommand to the project. Playback runs in a main-thread coroutine that steps
 * currentFrame, and onion skins draw neighbouring frames with falling alpha.
 */
package com.sylador.pixelmotion.view.paintview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.frame.Project
import app.paint.operation.PaintOperation
import reporting.ErrorReporter
import app.util.PaintFactory
import app.util.PointUtils
import com.sylador.pixelmotion.activity.editor.OnionSkinViewModel
import com.sylador.pixelmotion.model.paint.performer.Eraser
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import java.util.Stack
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PaintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,  defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    companion object {
        private val TAG = PaintView::class.simpleName
        /**
         * Scale used by resetView when no project is set: one project pixel becomes 25 screen
         * pixels.
         */
        private const val DEFAULT_ZOOM = 25
        private val GRID_COLOR = Color.argb(100, 200, 200, 200)
        /**
         * Measured in project pixels, because touch deltas are divided by scale before the
         * comparison. At scale 10 a finger must move more than 7 screen pixels.
         */
        private const val TOUCH_SLOP = 0.7f
    }

    /**
     * onSizeChanged replaces this with a bitmap of the view's size. onDraw renders everything here
     * first, through the pan/zoom matrix held by canvas.
     */
    private var canvasBitmap: Bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
    /**
     * Holds the accumulated translate and scale. resetView sets it back to identity, and
     * onSizeChanged recreates it.
     */
    private var canvas: Canvas = Canvas(canvasBitmap)
    private var paint: Paint = Paint()
    /**
     * Tiled checker pattern drawn under the project background so that transparent areas show it.
     * zoomAt sets its local matrix to 10/scale, so the canvas scale times that factor is always 10
     * and the cells keep the same screen size at any zoom.
     */
    private val shaderPaint = Paint().also { p ->
        p.isFilterBitmap = false
        p.shader = BitmapShader(PaintFactory.createCheckerBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    /**
     * Filtering stays off so that zoomed-in pixels stay sharp squares; onDraw turns it on only
     * when scale < 1.
     */
    init {
        paint.isAntiAlias = true
        paint.isFilterBitmap = false
        paint.isDither = false
    }

    /**
     * Set once a second pointer has started a pinch; from then on, moves zoom and pan instead of
     * drawing until the gesture ends.
     */
    private var isMultiTouch = false
    /**
     * True once onStartDraw has been called for the current stroke. It stops onStartDraw being
     * called a second time and tells the pinch and cancel paths there is a stroke to reset.
     */
    private var isDrawing = false
    /**
     * True while the eraser was pushed for a secondary-button press and still has to be popped on
     * ACTION_UP or ACTION_CANCEL.
     */
    private var eraserPushed: Boolean = false

    @Suppress("MemberVisibilityCanBePrivate")
    var isFreezed : Boolean = false

    @Suppress("MemberVisibilityCanBePrivate")
    var drawShadow : Boolean = false

    interface ScaleListener

    private var downPoint = PointF()
    private val moveTouchPoint = PointF()
    private val firstTouchPoint = PointF()
    private var lastFocusPoint: PointF = PointF()
    /**
     * The project-pixel area shown by the view. left/top is the project point at the view's
     * top-left corner, and its width equals view width / scale.
     */
    private var visibleRect: RectF = RectF()

    /**
     * The top element is the active performer. Every performer on the stack is expected to have
     * closeListener registered.
     */
    val paintPerformers = Stack<PaintPerformer>()

    var paintListener : PaintListener? = null
    var performersStackCallback : PerformersStackCallback? = null

    interface PaintListener {
        fun onPaintStarted()
        fun onPaintChanged()
    }

    interface PerformersStackCallback {
        fun onPerformersChanged(oldPerformer: PaintPerformer?, newPerformer: PaintPerformer?)
        fun getPerformers() : MutableList<PaintPerformer>?
    }

    /**
     * Pans at the current scale so the project center sits on the view center, then zooms around
     * that center so it stays there. Example: view 1000x800 and project 100x50 give zoom min(10,
     * 16) = 10.
     */
    private fun fitProjectToView() {
        project?.let {t ->
            val frameWidth = t.width
            val frameHeight = t.height
            val newZoom = Math.min(width / frameWidth.toFloat(),
                    height / frameHeight.toFloat())
            panBy((width / 2f) - (frameWidth / 2f), (height / 2f) - (frameHeight / 2f))
            zoomAt(newZoom)
        }
    }

    // Invoked when a performer closes itself: commits its pending edit and pops it unless it is the last one
    fun closePerformer(pp: PaintPerformer): PaintPerformer? {
        // Acts only when pp is on top of the stack, otherwise returns null. The bottom performer
        // is reset but never popped, so closing cannot empty the stack.
        return if (paintPerformers.isNotEmpty() && paintPerformers.peek() == pp) {
            // A pending edit is applied to the project before reset discards the performer's
            // state.
            pp.finishEditing()?.let {
                sendPaintCommand(it)
            }
            pp.reset()
            if (paintPerformers.size > 1) {
                paintPerformers.pop()
                performersStackCallback?.onPerformersChanged(pp, paintPerformers.peek())
            }
            if (paintPerformers.isNotEmpty()) paintPerformers.peek() else null
        } else null
    }

    enum class PerformerPushMode {
        REPLACE_STACK,
        PUSH
    }

    fun pushPerformer(paintPerformer: PaintPerformer, mode: PerformerPushMode) {
        // Captured before the stack changes so that the callback can report the old and new top.
        val oldPainter = if (paintPerformers.isEmpty()) null else paintPerformers.peek()
        if (paintPerformers.isNotEmpty())
            // Walks from the top down: entries above index 0 are popped, and the bottom one is
            // only peeked. After the loop only the bottom performer remains. Each visited
            // performer in a long-editing state has its edit committed and is reset.
            for (i in paintPerformers.size - 1 downTo 0) {
                val pp = if (i == 0) paintPerformers.peek() else paintPerformers.pop()
                if (pp.isOnLongEditingState()) {
                    pp.finishEditing()?.let {command ->
                        sendPaintCommand(command)
                    }
                    pp.reset()
                }
                // Popped performers stop reporting closes to this view; the bottom one keeps its
                // listener.
                if (i != 0) pp.closeEvent.remove(closeListener)
            }
        when (mode) {
            PerformerPushMode.REPLACE_STACK -> {
                // REPLACE_STACK also drops the bottom performer. PUSH stacks the new one on top of
                // it.
                paintPerformers.clear()
            }
            else -> {}
        }
        paintPerformers.push(paintPerformer)
        paintPerformer.closeEvent.add(closeListener, false)
        performersStackCallback?.onPerformersChanged(oldPainter, paintPerformers.peek())
        invalidate()
    }

    /**
     * Kept as one instance so that every remove call receives the very object that add received.
     */
    private val closeListener : (PaintPerformer) -> Unit = { pp -> closePerformer(pp) }

    fun onForegroundColorChanged() {
        for (pp in paintPerformers) pp.updateForegroundColor()
    }

    /**
     * zoomAt and panBy work relative to the current matrix, scale and visibleRect, so all three
     * are first reset to identity: one project pixel per screen pixel, starting at 0,0.
     */
    fun resetView() {
        canvas.setMatrix(Matrix())
        scale = 1f

        visibleRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        if (project != null) {
            fitProjectToView()
        } else {
            zoomAt(DEFAULT_ZOOM.toFloat())
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun zoomAt(newScale: Float, point: PointF? = null) {
        canvas.scale(newScale / scale, newScale / scale,
                visibleRect.left + visibleRect.width() / 2,
                visibleRect.top + visibleRect.height() / 2)
        visibleRect.left += (visibleRect.width() - (width / newScale)) / 2
        visibleRect.top += (visibleRect.height() - (height / newScale)) / 2
        visibleRect.right = visibleRect.left + (width / newScale)
        visibleRect.bottom = visibleRect.top + (height / newScale)
        // Extra pan that keeps the project point under p fixed on screen. Example: p.x = 750 in a
        // 1000-pixel view, scale 10 to 20, gives fx = 250 and a pan of 250/20*(1-2) = -12.5. The
        // point stays at left + 75.
        point?.let {p ->
            val fx = p.x - (width / 2)
            val fy = p.y - (height / 2)
            panBy(fx / newScale * (1 - newScale / scale),
                    fy / newScale * (1 - newScale / scale))
        }
        val matrix = PaintFactory.sharedMatrix
        matrix.setScale(1 / newScale * 10, 1 / newScale * 10)
        shaderPaint.shader.setLocalMatrix(matrix)
        // Updated last because every line above needs the old scale for the ratio.
        scale = newScale
        invalidate()
    }

    var scaleListener: ScaleListener? = null

    /**
     * Hides the grid, as shouldDrawGrid shows.
     */
    var inPreviewMode = false
    private val drawStartPoint = PointF()
    private val drawEndPoint = PointF()
    /**
     * x0, y0, x1, y1 of the two pinch pointers, passed to PointUtils.centroid.
     */
    private val pinchPoints = FloatArray(4)

    var project : Project? = null
        private set
    /**
     * Frame shown during playback. Outside playback, onDraw uses the project's own current frame.
     */
    private var currentFrame: Int = 0

    /**
     * resetView only runs once the view has a size. Before layout, onSizeChanged calls resetView
     * instead.
     */
    fun setProject(project: Project?, reset: Boolean) {
        this.project = project
        currentFrame = 0
        if (project != null && reset && width != 0 && height != 0) {
            resetView()
        }
        invalidate()
    }

    private val srcRect = Rect()
    private val dstRect = RectF()
    var inAnimation : Boolean = false

    /**
     * Starts at the project's current frame and shows each frame for its own delay, wrapping from
     * the last frame to 0. The cast throws if the context is not an AppCompatActivity. The job is
     * tied to that activity's lifecycle and is cancelled by stopAnimation.
     */
    fun startAnimation() {
        val p = project?:return
        if (inAnimation) return
        inAnimation = true
        currentFrame = p.currentFrameIndex

        animationJob = (context as AppCompatActivity).lifecycleScope.launch(Dispatchers.Main) {
            invalidate()
            var delay = p.getFrameDelayAt(currentFrame).toLong()
            delay(delay)
            // delay is cancellable, so cancelling the job ends the loop while it waits or at the
            // isActive check.
            while (isActive) {
                currentFrame++
                if (currentFrame >= p.frameCount) currentFrame = 0
                invalidate()
                delay = p.getFrameDelayAt(currentFrame).toLong()
                delay(delay)
            }
        }
    }

    fun stopAnimation() {
        inAnimation = false
        animationJob?.cancel()
        animationJob = null
        // postInvalidate schedules a redraw that leaves playback mode, and is skipped while the
        // view is detached.
        if (isAttachedToWindow) postInvalidate()
    }

    private var animationJob: Job? = null

    /**
     * x and y are in project pixels, because the translate applies inside the current scale.
     * Moving content right by 5 reveals 5 more project pixels on the left, so visibleRect moves
     * the opposite way.
     */
    fun panBy(x: Float, y: Float) {
        canvas.translate(x, y)
        visibleRect.offset(-x, -y)
    }

    override fun onDetachedFromWindow() {
        // Stops playback and unregisters from every performer so that no close reaches a detached
        // view.
        stopAnimation()
        paintPerformers.forEach { pp -> pp.closeEvent.remove(closeListener) }
        super.onDetachedFromWindow()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    var onionEnabled = false
    @Suppress("MemberVisibilityCanBePrivate")
    var onionLevelNext = 1
    @Suppress("MemberVisibilityCanBePrivate")
    var onionLevelPrev = 1
    @Suppress("MemberVisibilityCanBePrivate")
    var onionDrawOnTop = true
    @Suppress("MemberVisibilityCanBePrivate")
    var onionMaxTransparency = 0.5f
    @Suppress("MemberVisibilityCanBePrivate")
    var onionMinTransparency = 0.25f
    @Suppress("MemberVisibilityCanBePrivate")
    var onionCycle = true

    /**
     * Draws up to onionLevelPrev earlier frames, then up to onionLevelNext later ones, with the
     * nearest frame most opaque. With 3 levels, min 0.25 and max 0.5, the alphas are 0.5, 0.375
     * and 0.25, or paint alpha 127, 95 and 63. It relies on srcRect and dstRect already set by
     * onDraw. It leaves paint.alpha changed; onDraw's later setColor calls restore full opacity.
     */
    private fun drawOnionSkins() {
        val p = project?:return
        if (onionLevelPrev > 0) {
            var alpha: Float
            var i = p.currentFrameIndex - 1
            for (counter in 1..onionLevelPrev) {
                alpha = if (onionLevelPrev > 1) onionMinTransparency + ((onionLevelPrev - 1) - (counter - 1)).toFloat() / (onionLevelPrev - 1) * (onionMaxTransparency - onionMinTransparency) else onionMaxTransparency
                paint.alpha = (alpha * 255).toInt()
                // Stepping below frame 0 wraps to the last frame when onionCycle is on, and stops
                // the previous-frame pass otherwise.
                if (i < 0) {
                    if (onionCycle) i = p.frameCount - 1
                    else break
                }
                // A frame whose render returns null is skipped, but it still uses up one level.
                p.renderFrame(i)?.let { bitmap -> canvas.drawBitmap(bitmap, srcRect, dstRect, paint) }
                i--
            }
        }
        if (onionLevelNext > 0) {
            var alpha: Float
            var i = p.currentFrameIndex + 1
            for (counter in 1..onionLevelNext) {
                alpha = if (onionLevelNext > 1) onionMinTransparency + ((onionLevelNext - 1) - (counter - 1)).toFloat() / (onionLevelNext - 1) * (onionMaxTransparency - onionMinTransparency) else onionMaxTransparency
                paint.alpha = (alpha * 255).toInt()
                // Same wrap rule as the previous-frame pass, going forward past the last frame to
                // 0.
                if (i >= p.frameCount) {
                    if (onionCycle) i = 0
                    else break
                }
                p.renderFrame(i)?.let { bitmap -> canvas.drawBitmap(bitmap, srcRect, dstRect, paint) }
                i++
            }
        }
    }

    /**
     * Builds canvasBitmap in this order: gray fill, optional shadow, checker, background, layers
     * with the active preview, selection overlay, onion skins and grid. It then copies the result
     * to the screen and lets the active performer draw its post step on top.
     */
    override fun onDraw(canvasInstance: Canvas) {
        val p = project

        val pp = if (paintPerformers.isEmpty()) null else paintPerformers.peek()

        if (!isFreezed) {
            canvas.drawARGB(255, 100, 100, 100)
            p?.let {t ->
                if (drawShadow) {
                    paint.color = Color.DKGRAY
                    // Shadow size follows project width. Example: width 300 gives a 10-pixel blur
                    // offset by 5 in each direction.
                    val offset: Float = t.width/30f
                    paint.setShadowLayer(offset, offset / 2, offset / 2, Color.BLACK)
                    canvas.drawRect(0f, 0f, t.width.toFloat(), t.height.toFloat(), paint)
                    paint.clearShadowLayer()
                }
                paint.isFilterBitmap = this.scale < 1
                // dstRect is visibleRect clamped to project bounds and rounded outward, so partly
                // visible edge pixels are drawn. Example: left -3.4 becomes 0; right 40.2 in a
                // 32-wide project becomes 32. srcRect copies it as integers, so source and
                // destination cover the same project pixels one to one.
                dstRect.left = Math.max(0f, floor(visibleRect.left))
                dstRect.top = Math.max(0f, floor(visibleRect.top))
                dstRect.right = Math.min(t.width.toFloat(), ceil(visibleRect.right.toDouble()).toFloat())
                dstRect.bottom = Math.min(t.height.toFloat(), ceil(visibleRect.bottom.toDouble()).toFloat())
                srcRect.left = dstRect.left.toInt()
                srcRect.top = dstRect.top.toInt()
                srcRect.right = dstRect.right.toInt()
                srcRect.bottom = dstRect.bottom.toInt()

                canvas.drawRect(dstRect, shaderPaint)
                // Drawn over the checker, so a transparent background leaves the checker visible.
                paint.color = t.background
                canvas.drawRect(dstRect, paint)

                paint.color = Color.WHITE
                val frame = t.currentFrame
                frame?.let {
                    // During playback only the flattened frame bitmap is drawn. Layers, previews,
                    // the selection overlay and onion skins are skipped.
                    if (inAnimation) {
                        t.getFrameBitmap(currentFrame)?.let {bitmap ->
                            canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
                        }
                    } else {
                        val compositeCanvas = t.compositeCanvas
                        val selectedLayer = frame.selectedLayer
                        val layerBitmap = selectedLayer?.getDisplayBitmap()
                        layerBitmap?.let {layerBmp ->
                            val overlayCanvas = t.overlayCanvas
                            var compositeBitmapMutable = t.compositeBitmap
                            var displayBitmap = layerBmp
                            // The composite is first overwritten with the selected layer, using
                            // the src paint, and the performer's preview is drawn over it. The
                            // result then stands in for the selected layer. Selection-editing
                            // performers are excluded here and handled in the overlay step below.
                            if (compositeCanvas != null && compositeBitmapMutable != null && pp != null && pp.hasPreview() && !pp.isSelectionEditingPerformer()) {
                                compositeCanvas.drawBitmap(layerBmp, 0f, 0f, PaintFactory.createSrcPaint())
                                pp.drawPreview(compositeCanvas)
                                // With the mask on, the composite is combined with the selection
                                // through dstInXfermode. The overlay is rebuilt from the unedited
                                // layer combined with the selection through dstOutXfermode, and
                                // the composite is drawn over it. The overlay is then copied back
                                // into the composite. xfermode is reset to null so that later
                                // draws with paint are unaffected.
                                if (t.maskState.value == true && overlayCanvas != null && pp.affectedBySelection) {
                                    paint.xfermode = PaintFactory.dstInXfermode
                                    compositeCanvas.drawBitmap(t.selectionBitmap!!, 0f, 0f, paint)
                                    overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                    overlayCanvas.drawBitmap(layerBmp, 0f, 0f, null)
                                    paint.xfermode = PaintFactory.dstOutXfermode
                                    overlayCanvas.drawBitmap(t.selectionBitmap!!, 0f, 0f, paint)
                                    paint.xfermode = null
                                    overlayCanvas.drawBitmap(compositeBitmapMutable, 0f, 0f, null)
                                    compositeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                    compositeCanvas.drawBitmap(t.overlayBitmap!!, 0f, 0f, null)
                                }
                                displayBitmap = compositeBitmapMutable
                            }
                            // Onion skins go under the layers unless drawn on top, and are left
                            // out while a selection mask is active.
                            if (onionEnabled && !(onionDrawOnTop) && t.maskState.value != true) {
                                drawOnionSkins()
                            }
                            paint.color = Color.WHITE
                            // Layers are drawn in list order, so later layers cover earlier ones.
                            // Hidden layers are skipped.
                            for (i in 0 until frame.layers.size) {
                                val layer = frame.layers[i]
                                val bitmap = if (i == frame.selectedIndex) displayBitmap else frame.layers[i].getDisplayBitmap()
                                if (bitmap != null && !layer.isHidden) {
                                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
                                }
                            }
                            val selectionBitmap = t.selectionBitmap
                            val paintMaskBitmap = t.paintMaskBitmap

                            val maskEnabled = t.maskState.value == true

                            // The tinted overlay appears when the mask is on and no performer, or
                            // one that respects the selection, is active. It also appears while a
                            // selection-editing performer shows a preview.
                            if (((maskEnabled && (pp == null || pp.affectedBySelection)) ||
                                        (pp != null && pp.hasPreview() && pp.isSelectionEditingPerformer())
                                        ) && overlayCanvas != null && selectionBitmap != null && paintMaskBitmap != null) {
                                // SRC replaces every overlay pixel with the tint before the mask
                                // is cut out of it through dstOutXfermode.
                                overlayCanvas.drawColor(Color.argb(124, 255, 0, 255), PorterDuff.Mode.SRC)
                                var mask = selectionBitmap
                                // While a selection is being edited, the mask becomes the current
                                // selection (only if the mask is on) plus the performer's preview.
                                // This reuses the composite bitmap.
                                if (pp != null && pp.hasPreview() && pp.isSelectionEditingPerformer() &&
                                        compositeBitmapMutable != null &&
                                        compositeCanvas != null) {
                                    compositeBitmapMutable.eraseColor(Color.TRANSPARENT)
                                    if (maskEnabled) compositeCanvas.drawBitmap(selectionBitmap, 0f, 0f, null)
                                    pp.drawPreview(compositeCanvas)
                                    mask = compositeBitmapMutable
                                }
                                paint.xfermode = PaintFactory.dstOutXfermode
                                overlayCanvas.drawBitmap(mask, 0f, 0f, paint)
                                paint.xfermode = null
                                canvas.drawBitmap(t.overlayBitmap!!, srcRect, dstRect, paint)
                            }
                            if (onionEnabled && onionDrawOnTop && t.maskState.value != true) {
                                drawOnionSkins()
                            }
                        }
                    }
                }
            }

            // Draws one line per project pixel boundary across visibleRect. A width of 0.04
            // project pixels is 1 screen pixel at scale 25.
            if (shouldDrawGrid()) {
                paint.color = GRID_COLOR
                paint.strokeWidth = 0.04f
                var i = visibleRect.left.toInt()
                while (i <= visibleRect.right) {
                    canvas.drawLine(i.toFloat(), visibleRect.top, i.toFloat(), visibleRect.bottom, paint)
                    i++
                }
                i = visibleRect.top.toInt()
                while (i <= visibleRect.bottom) {
                    canvas.drawLine(visibleRect.left, i.toFloat(), visibleRect.right, i.toFloat(), paint)
                    i++
                }
            }
        }

        // The offscreen bitmap already has the view's size and transform baked in, so it is copied
        // without a matrix.
        canvasInstance.drawBitmap(canvasBitmap, 0f, 0f, null)

        // Drawn on the screen canvas, outside the offscreen matrix. The performer receives scale
        // and visibleRect to map project coordinates itself.
        if (!inAnimation && pp?.hasPostDrawStep() == true)
            pp.drawPostDrawStep(canvasInstance, this.scale, this.visibleRect)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // A negative vertical scroll zooms in by 1.25 and any other scroll zooms out, keeping the
        // point under the cursor fixed. Example: 20 becomes 25 or 16.
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) and (event.action == MotionEvent.ACTION_SCROLL)){
            if(event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                zoomAt(this.scale*1.25f, PointF(event.getX(), event.getY()))
            }else {
                zoomAt(this.scale/1.25f, PointF(event.getX(), event.getY()))
            }
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height is skipped because Bitmap.createBitmap rejects it. Otherwise the
        // view is refitted to the new size.
        if (w != 0 && h != 0) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas = Canvas(canvasBitmap)
            resetView()
        }
    }

    protected fun shouldDrawGrid(): Boolean {
        // The grid appears only above 10 screen pixels per project pixel, and never in preview or
        // playback.
        return scale > 10 && !inPreviewMode && !inAnimation
    }

    /**
     * A pinch sets scale to pinchStartScale times the current distance over pinchStartDistance.
     * Example: start scale 10 and a distance going from 200 to 300 gives 15.
     */
    private var pinchStartScale = 0f
    private var pinchStartDistance: Float = 0f
    var scale: Float = 1f
        private set

    var touchMode: TouchMode = TouchMode.MAIN

    enum class TouchMode {
        MAIN,
        ONE_FINGER_TRANSLATE,
        ONE_FINGER_ZOOM
    }

    /**
     * Used in the one-finger modes or while the middle button is pressed. In zoom mode, the
     * distance is measured from the view center. In translate mode, each move pans by its screen
     * delta divided by scale, so the content follows the finger. downPoint is updated after every
     * move so each delta is incremental.
     */
    private fun handleTransformTouch(event : MotionEvent) : Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                firstTouchPoint.x = event.x
                firstTouchPoint.y = event.y
                downPoint.set(firstTouchPoint)
                isMultiTouch = false
                this.drawStartPoint.apply {
                    this.x = downPoint.x / scale + this@PaintView.visibleRect.left
                    this.y = downPoint.y / scale + this@PaintView.visibleRect.top
                }
                paintListener?.onPaintStarted()
                isMultiTouch = true
                pinchStartScale = scale
                pinchStartDistance = Math.sqrt(Math.pow((event.x - width / 2f).toDouble(), 2.0) +
                        Math.pow((event.y - height / 2f).toDouble(), 2.0)).toFloat()
                invalidate()
                return true
            }

            MotionEvent.ACTION_MOVE ->  {
                when (touchMode) {
                    TouchMode.ONE_FINGER_ZOOM -> {
                        val pinchDistance = Math.sqrt(Math.pow((event.x - width / 2f).toDouble(), 2.0) +
                                Math.pow((event.y - height / 2).toDouble(), 2.0)).toFloat()
                        zoomAt(pinchStartScale * pinchDistance / pinchStartDistance)
                    }
                    else -> { //ONE_FINGER_TRANSLATE
                        this.panBy(
                                (event.x - downPoint.x) / scale,
                                (event.y - downPoint.y) / scale
                        )
                    }
                }
                downPoint.x = event.x
                downPoint.y = event.y
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                isMultiTouch = false

                paintListener?.onPaintChanged()
                invalidate()
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view ignores touches entirely.
        if (!isEnabled) {
            return false
        }
        if (touchMode !== TouchMode.MAIN || event.isButtonPressed(MotionEvent.BUTTON_TERTIARY)) {
            return handleTransformTouch(event)
        }
        val p = project ?: return super.onTouchEvent(event)
        // Without a selected layer bitmap the event is left to the base View, so no drawing state
        // is touched and no eraser is pushed.
        val layerBitmap = p.currentFrame?.selectedLayer?.getDisplayBitmap() ?: return super.onTouchEvent(event)
        var activePerformer = if (paintPerformers.isEmpty()) null else paintPerformers.peek()
        // A secondary-button press temporarily pushes the eraser on top of the stack. eraserPushed
        // makes ACTION_UP or ACTION_CANCEL pop it again.
        if (activePerformer != null && event.actionMasked  == MotionEvent.ACTION_DOWN && event.isButtonPressed(MotionEvent.BUTTON_SECONDARY)) {
            // The eraser is taken from the callback's list and pushed only when it differs from
            // the current performer.
            val eraser = performersStackCallback?.getPerformers()?.find { pp -> pp is Eraser}
            if (eraser != null && eraser !== activePerformer) {
                this.pushPerformer(eraser, PerformerPushMode.PUSH)
                eraserPushed = true
                activePerformer = eraser
            }
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                firstTouchPoint.x = event.x
                firstTouchPoint.y = event.y
                downPoint.set(firstTouchPoint)
                isMultiTouch = false
                this.drawStartPoint.apply {
                    // Screen to project mapping: x / scale + visibleRect.left. Example: scale 10,
                    // left 5 and x = 120 give 17.
                    this.x = downPoint.x / scale + this@PaintView.visibleRect.left
                    this.y = downPoint.y / scale + this@PaintView.visibleRect.top
                }
                paintListener?.onPaintStarted()
                // Performers that set startDrawAfterMinimalShift start only once a move passes
                // TOUCH_SLOP.
                if (activePerformer != null && !isDrawing && !activePerformer.startDrawAfterMinimalShift) {
                    isDrawing = true
                    activePerformer.onStartDraw(layerBitmap, drawStartPoint, scale)
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isMultiTouch) {
                    var doDraw = true
                    if (!isDrawing)
                        // The slop is measured from the first touch, and only until drawing has
                        // started.
                        doDraw = (abs(event.x - firstTouchPoint.x) / scale > TOUCH_SLOP ||
                                abs(event.y - firstTouchPoint.y) / scale > TOUCH_SLOP)
                    if (doDraw) {
                        moveTouchPoint.x = event.x
                        moveTouchPoint.y = event.y
                        if (activePerformer != null) {
                            if (!isDrawing) {
                                isDrawing = true
                                activePerformer.onStartDraw(layerBitmap, drawStartPoint, scale)
                            }
                            // downPoint holds the previous event position, so each onDrawProgress
                            // call receives the segment from the last point to this one.
                            this.drawStartPoint.apply {
                                this.x = this@PaintView.downPoint.x / scale + this@PaintView.visibleRect.left
                                this.y = this@PaintView.downPoint.y / scale + this@PaintView.visibleRect.top
                            }
                            this.drawEndPoint.apply {
                                this.x = this@PaintView.moveTouchPoint.x / scale + this@PaintView.visibleRect.left
                                this.y = this@PaintView.moveTouchPoint.y / scale + this@PaintView.visibleRect.top
                            }
                            activePerformer.onDrawProgress(layerBitmap, drawStartPoint, drawEndPoint)
                        }
                    }
                } else if (event.pointerCount >= 2) {
                    // Zooms around the previous centroid, then pans by how far the centroid moved,
                    // so two fingers sliding together pan the view.
                    val pinchDistance = Math.sqrt(Math.pow((event.getX(0) - event.getX(1))
                            .toDouble(), 2.0) +
                            Math.pow((event.getY(0) - event.getY(1)).toDouble(), 2.0)).toFloat()
                    zoomAt(pinchStartScale * pinchDistance / pinchStartDistance,
                            PointUtils.centroid(pinchPoints))

                    pinchPoints[0] = event.getX(0)
                    pinchPoints[1] = event.getY(0)
                    pinchPoints[2] = event.getX(1)
                    pinchPoints[3] = event.getY(1)
                    val cur = PointUtils.centroid(pinchPoints)
                    panBy((cur.x - lastFocusPoint.x) / scale, (cur.y - lastFocusPoint.y) / scale)
                    lastFocusPoint = cur
                }

                downPoint.x = event.x
                downPoint.y = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releasing after a pinch only clears the flags, so no stroke is finished or
                // committed. A cancel (a parent took the gesture) drops the stroke in progress as
                // starting a pinch does.
                if (isMultiTouch || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    isMultiTouch = false
                    if (isDrawing && activePerformer != null && !activePerformer.isOnLongEditingState()) activePerformer.reset()
                    isDrawing = false
                } else {
                    // The final segment goes to drawFinish, which returns an operation to apply or
                    // null.
                    moveTouchPoint.x = event.x
                    moveTouchPoint.y = event.y
                    if (activePerformer != null) {
                        if (!isDrawing) {
                            isDrawing = true
                            activePerformer.onStartDraw(layerBitmap, drawStartPoint, scale)
                        }
                        this.drawStartPoint.apply {
                            this.x = this@PaintView.downPoint.x / scale + this@PaintView.visibleRect.left
                            this.y = this@PaintView.downPoint.y / scale + this@PaintView.visibleRect.top
                        }
                        this.drawEndPoint.apply {
                            this.x = this@PaintView.moveTouchPoint.x / scale + this@PaintView.visibleRect.left
                            this.y = this@PaintView.moveTouchPoint.y / scale + this@PaintView.visibleRect.top
                        }
                        val command = activePerformer.drawFinish(layerBitmap, drawStartPoint, drawEndPoint, p)
                        command?.let {
                            sendPaintCommand(it)
                        }
                        isDrawing = false
                    }
                    downPoint.set(moveTouchPoint)

                }
                // Pops the temporarily pushed eraser and reports the performer then on top.
                if (eraserPushed) {
                    eraserPushed = false
                    val eraser = paintPerformers.pop()
                    eraser.closeEvent.remove(closeListener)
                    performersStackCallback?.onPerformersChanged(eraser, paintPerformers.peek())
                }

                paintListener?.onPaintChanged()
                invalidate()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (!isMultiTouch) {
                    // A second finger starts a pinch only if the first has not moved past
                    // TOUCH_SLOP. Otherwise it is ignored and the stroke continues.
                    val startDoubleTouch = Math.abs(event.x - firstTouchPoint.x) / scale > TOUCH_SLOP ||
                            Math.abs(event.y - firstTouchPoint.y) / scale > TOUCH_SLOP
                    if (!startDoubleTouch) {
                        isMultiTouch = true
                        pinchStartScale = scale
                        pinchStartDistance = (Math.sqrt(Math.pow((event.getX(0) - event.getX(1)).toDouble(), 2.0) +
                                Math.pow((event.getY(0) - event.getY(1)).toDouble(), 2.0))).toFloat()
                        pinchPoints[0] = event.getX(0)
                        pinchPoints[1] = event.getY(0)
                        pinchPoints[2] = event.getX(1)
                        pinchPoints[3] = event.getY(1)
                        lastFocusPoint = PointUtils.centroid(pinchPoints)
                        // A performer in a long-editing state keeps its state through the pinch.
                        if (activePerformer != null && !activePerformer.isOnLongEditingState()) {
                            activePerformer.reset()
                            isDrawing = false
                        }
                        invalidate()
                    }
                }
            }
            else -> return false
        }
        return true
    }

    fun sendPaintCommand(paintCommand: PaintOperation) {
        // runBlocking holds the calling thread until the project has applied the operation. With
        // no project, nothing is applied, but a redraw is still posted.
        try {
            runBlocking {
                val p = project?:return@runBlocking
                p.applyCommand(paintCommand)
            }
        } catch (oom : OutOfMemoryError) {
            ErrorReporter.instance.report(oom)
            return
        }
        postInvalidate()
    }

    fun setOnionSkinProperties(osvm: OnionSkinViewModel) {
        // Copies every onion setting except onionEnabled, then redraws.
        onionLevelNext = osvm.getLevelNext()
        onionLevelPrev = osvm.getLevelPrev()
        onionDrawOnTop = osvm.isDrawOnTop()
        onionMaxTransparency = osvm.getMaxTransparency()
        onionMinTransparency = osvm.getMinTransparency()
        onionCycle = osvm.isCycle()
        invalidate()
    }
}
