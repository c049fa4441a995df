/*
 * Places clipboard content on the canvas through a four-corner mesh that MeshTransformationHelper
 * reshapes as the user drags. When a draw starts with no clipboard data, it takes content from the
 * project at the touch point, and the first gesture enters a long editing state. In that state the
 * preview and post-draw guides are shown and selection no longer applies. drawPreview renders the
 * mesh, optionally cutting out the source area, and finishEditing packages a copy of the corners
 * into a ClipboardPasteOperation. loadProjectSpecificSettings must run first, because project is
 * dereferenced with !!.
 */
package com.sylador.pixelmotion.model.paint.performer

import app.editor.instrument.InstrumentPanel
import actionmode.PasteActionModeController
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.ViewGroup
import com.sylador.pixelmotion.activity.editor.EditorActivity
import com.sylador.pixelmotion.model.paint.performer.util.MeshTransformationHelper
import app.frame.ClipboardData
import app.frame.Project
import app.paint.operation.ClipboardPasteOperation
import app.paint.operation.PaintOperation
import reporting.ErrorReporter
import app.paint.settings.PasteSettingsView
import app.paint.settings.SettingsView
import app.util.PaintFactory

class Paste : PaintPerformer(), MeshTransformationHelper.Callback {
    private var affectedBySelection = false
    private var project: Project? = null
    private val transformHelper: MeshTransformationHelper = MeshTransformationHelper(this)
    override fun constructActionModeController(): InstrumentPanel {
        return PasteActionModeController(this)
    }

    override fun constructSettingsView(context: Context, parent: ViewGroup): SettingsView {
        return PasteSettingsView(context, this, parent)
    }

    /**
     * Setting non-null data resets the mesh to its bounds rectangle, so bounds (10,20,110,70)
     * gives corners (10,20), (110,20), (10,70), (110,70). The guides are then refreshed. Setting
     * null leaves coords unchanged.
     */
    var clipboardData: ClipboardData? = null
        set(value) {
            field = value
            value?.apply {
                // Mesh corners: top-left, top-right, bottom-left, bottom-right
                coords[0] = bounds.left; coords[1] = bounds.top
                coords[2] = bounds.right; coords[3] = bounds.top
                coords[4] = bounds.left; coords[5] = bounds.bottom
                coords[6] = bounds.right; coords[7] = bounds.bottom
                transformHelper.updateGuidesCoords()
                (actionModeController as? PasteActionModeController)?.toggleInstrument()
            }
        }
    var listener: PaintPerformer.PaintPerformerListener? = null

    /**
     * Four x,y pairs in row order, which is exactly the (1+1)*(1+1)*2 floats that drawBitmapMesh
     * needs for a 1x1 grid.
     */
    private val coords: FloatArray = FloatArray(8)

    override fun getCoords(): FloatArray = coords

    var activatedByPasteButton: Boolean = false
        set(value) {
            field = value
            (settingsView as? PasteSettingsView)?.updateAutoCutVisibility()
        }

    var filter: Boolean = false

    var performAutoCut: Boolean = true

    var transformMode: MeshTransformationHelper.Mode
        get() = transformHelper.mode
        set(value) {
            transformHelper.mode = value
        }

    /**
     * The result depends only on the editing state. Selection applies before the first gesture and
     * not while the paste is being transformed.
     */
    override fun getAffectedBySelection(): Boolean {
        return !isOnLongEditingState
    }

    override fun hasPostDrawStep(): Boolean {
        return isOnLongEditingState
    }

    override fun setAffectedBySelection(value: Boolean) {
        affectedBySelection = value
    }

    init {
        transformHelper.updateGuidesCoords()
    }

    /**
     * If selectAt runs out of memory, the error is reported and the draw is abandoned with no
     * state change.
     */
    override fun onStartDraw(destBitmap: Bitmap, position: PointF, scale: Float) {
        if (clipboardData == null) {
            clipboardData = try {
                project!!.selectAt(position.x, position.y)
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().recordException(e)
                return
            }
        }
        // This is checked again because selectAt may return null, and in that case the gesture
        // does nothing.
        if (clipboardData != null) {
            listener?.onDrawProgress()
            transformHelper.onStartDraw(position, scale)
            isOnLongEditingState = true
        }
    }

    override fun onDrawProgress(destBitmap: Bitmap, from: PointF, to: PointF) {
        if (clipboardData == null) return
        transformHelper.onDrawProgress(from, to)
        listener?.onDrawProgress()
    }

    override fun drawFinish(destBitmap: Bitmap, from: PointF, to: PointF, project: Project): PaintOperation? {
        if (clipboardData == null) return null
        // No operation is returned here, because the paste is committed later by finishEditing.
        // The listener hears only when the helper reports that the drag finished.
        if (transformHelper.drawFinish(from, to)) {
            listener?.onDrawFinish()
        }
        return null
    }

    override fun hasPreview(): Boolean {
        return isOnLongEditingState
    }

    override fun drawPostDrawStep(dst: Canvas, scale: Float, canvasRect: RectF) {
        transformHelper.drawPostDrawStep(dst, scale, canvasRect)
    }

    override fun drawPreview(dst: Canvas) {
        clipboardData?.apply {
            val p = PaintFactory.obtainPaint()
            p.isFilterBitmap = filter
            // Auto-cut erases the source area. When replacing, the whole destination is cleared to
            // transparent; otherwise the selection mask is drawn with the cut xfermode. Content
            // activated by the paste button is never cut.
            if (performAutoCut && !activatedByPasteButton) {
                if (isReplacing) {
                    dst.drawColor(0, PorterDuff.Mode.SRC)
                } else {
                    p.xfermode = PaintFactory.obtainCutXfermode()
                    dst.drawBitmap(project!!.selectionBitmap!!, 0f, 0f, p)
                    // This reset makes the mesh draw below use normal blending on the same paint.
                    p.xfermode = null
                }
            }
            dst.drawBitmapMesh(bitmap, 1, 1, coords, 0, null, 0, p)
        }
    }

    override fun finishEditing(): PaintOperation? {
        val clipboardData = clipboardData ?: return null
        // The editing state is cleared first, so it stays off even if the bitmap copy below fails.
        isOnLongEditingState = false
        var selectionBitmap: Bitmap? = null
        if (!clipboardData.isReplacing)
            selectionBitmap = project!!.selectionBitmap
        // Uses the same condition as the auto-cut in drawPreview, so the committed result matches
        // the preview.
        val useSelectionBuffer = performAutoCut && !activatedByPasteButton
        if (selectionBitmap != null)
            try {
                // A mutable ARGB_8888 copy gives the operation its own bitmap. If the copy fails
                // (null, an exception or out of memory), no operation is returned.
                selectionBitmap = selectionBitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return null
            } catch (e: Throwable) {
                e.printStackTrace()
                return null
            }
        return ClipboardPasteOperation(
            clipboardData,
            coords.clone(), filter, useSelectionBuffer, selectionBitmap
        )
    }

    fun onPropsChanged() {
        listener?.onPropertiesChanged()
    }

    override fun getActionModeController(activity: EditorActivity): InstrumentPanel {
        return super.getActionModeController(activity).also {
            // This brings a freshly built panel in line with the current paste by toggling its
            // instrument when clipboard data is present.
            if (clipboardData != null) (it as PasteActionModeController).toggleInstrument()
        }
    }

    override fun reset() {
        // Going through the setter with null keeps the old coords, and resetting
        // activatedByPasteButton refreshes the auto-cut option in the settings view.
        clipboardData = null
        isOnLongEditingState = false
        activatedByPasteButton = false
        listener?.onReset()
    }


    override fun loadProjectSpecificSettings(project: Project) {
        super.loadProjectSpecificSettings(project)
        this.project = project
    }

    override fun saveProjectSpecificSettings(project: Project) {
        super.saveProjectSpecificSettings(project)
    }

    override fun savePrefs(e: SharedPreferences.Editor) {
        // Only the filter flag is kept in preferences. It defaults to false when loaded.
        e.putBoolean("paste_filter", filter)
        super.savePrefs(e)
    }

    override fun loadPrefs(prefs: SharedPreferences) {
        filter = prefs.getBoolean("paste_filter", false)
        super.loadPrefs(prefs)
    }

    companion object
}
