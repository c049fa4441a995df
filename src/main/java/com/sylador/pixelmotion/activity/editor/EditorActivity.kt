/*
 * Runs the pixel-art editor screen. onCreate obtains the editor, onion-skin and purchase view
 * models, attaches observers, inflates the layout and then loads the project named by the
 * PROJECT_DATA_KEY extra. From then on, LiveData observers push project, frame, layer, playback
 * and onion-skin state into the paint view, frame panel and toolbar. Click listeners send user
 * actions back to the view model, or push paint performers onto the paint view. Tool settings and
 * the layer list share one scroll view inside one of two panel layouts, chosen by orientation and
 * a 600dp width threshold. Leaving the screen saves the project before it finishes.
 */
package com.sylador.pixelmotion.activity.editor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.export.ExportActivity
import com.sylador.pixelmotion.dialog.purchase.PurchasesViewModel
import com.sylador.pixelmotion.model.paint.performer.Eyedropper
import com.sylador.pixelmotion.model.paint.performer.PaintPerformer
import com.sylador.pixelmotion.model.paint.performer.Paste
import com.sylador.pixelmotion.service.EditorService
import com.sylador.pixelmotion.view.ColorsHistoryRecyclerView
import com.sylador.pixelmotion.view.TintableImageButton
import com.sylador.pixelmotion.view.colordialog.ColorDialog
import com.sylador.pixelmotion.view.framespanel.FramePanel
import com.sylador.pixelmotion.view.paintview.PaintView
import app.databinding.PaintLayoutBinding
import app.di.ServiceLocator
import app.paint.instruments.PaintInstrumentButton
import app.paint.instruments.PaintInstrumentPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import layers.LayerListView
import app.frame.Frame
import app.frame.Project
import app.dialog.OnionSkinDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resize.ResizeDialog
import app.util.ByteCountFormatter
import app.util.DisplayUtils
import app.util.ToastHelper
import util.prepareView

/**
 * Java companions held as values: Kotlin resolves `JavaClass.Companion.member` as a member of the
 * nested class Companion, not of the static field, so these are reached through typed values.
 */
internal val performerCompanion: PaintPerformer.Companion = PaintPerformer.Companion
internal val editorServiceCompanion: EditorService.Companion = EditorService.Companion

/**
 * Implements the instrument panel's selection listener. Choosing a different tool replaces the
 * paint view's whole performer stack, and choosing the same tool again opens its settings view.
 */
class EditorActivity : AppCompatActivity(), PaintInstrumentPanel.OnPerformerSelectListener {
    companion object {
        /**
         * Gives outside code the private instrument panel. Because the field is lateinit, calling
         * this before setupInstrumentsPanel has run throws.
         */
        fun getPaintInstrumentsPanelOf(activity: EditorActivity): PaintInstrumentPanel = activity.paintInstrumentsPanel
    }

    private lateinit var viewModel: EditorViewModel
    /**
     * Assigned in initBinding, which onCreate calls after observeViewModels. The observers may
     * still touch it safely because LiveData delivers values only once the activity is at least
     * started.
     */
    lateinit var vb: PaintLayoutBinding
    /**
     * Gives code that holds the activity access to the private editor view model.
     */
    fun getViewModelOf(): EditorViewModel = viewModel
    private lateinit var onionSkinViewModel: OnionSkinViewModel
    private lateinit var purchasesViewModel: PurchasesViewModel

    private lateinit var paintInstrumentsPanel: PaintInstrumentPanel
    /**
     * Holds whichever settings container setupSettingsContainer picked for the current layout.
     * Many callers dereference it with !!, so they depend on initBinding having run
     * setupSettingsContainer first.
     */
    private var scrollView: ScrollView? = null
    /**
     * Created lazily by getOverflowMenu and cleared by updateMenuButtons. After a layout change,
     * the next open therefore re-anchors the menu on whichever of btnMore or btnMenu is visible.
     */
    private var overflowMenu: PopupMenu? = null
    /**
     * Overwritten by every showLoadingDialog call. saveProject dismisses whichever dialog this
     * holds when its save returns.
     */
    private var loadingDialog: Dialog? = null
    private lateinit var layersView: LayerListView
    /**
     * Remembers the last project whose changes and hasSelection were observed. If the same project
     * instance is emitted again, the listeners are not registered a second time.
     */
    private var observedProject: Project? = null
    /**
     * Runs on each project change. It refreshes undo/redo enablement and posts updateEvent, which
     * drives the memory readout. It refreshes the frame panel and layer list only when they are on
     * screen. The isFinishing check skips all of this while the activity is closing.
     */
    private val projectChangeListener = {
        if (!isFinishing) {
            updateUndoRedoState()
            viewModel.updateEvent.postValue(Unit)
            if (vb.framePanel.visibility == View.VISIBLE)
                vb.framePanel.adapter?.notifySelectedFrame()
            if (layersView.isAttachedToWindow)
                layersView.refresh()
        }
    }

    /**
     * Touches views only when called on the main thread; a call from another thread changes
     * nothing. The Boolean argument is ignored and the current hasSelection value is read again
     * from the project.
     */
    private val selectionStateListener = { _: Boolean ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewModel.project.value?.let { project ->
                val hasSelection = project.hasSelection.value
                vb.btnSelectionAction.visibility = if (hasSelection) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * An active instrument action mode gets the first chance to consume the undo press. If its
     * cancel returns true, the project history is left untouched; otherwise the view model undoes
     * one step when the project allows it.
     */
    private val onUndoClick = View.OnClickListener {
        val actionModeController = vb.actionModesView.instrumentActionModeController
        if (actionModeController == null || !actionModeController.cancel()) {
            // Assumes a project is already loaded; a tap before loadProject has delivered one
            // throws on the !!.
            if (viewModel.project.value!!.canUndo()) {
                viewModel.undo()
            }
        }
        vb.vPaintView.postInvalidate()
        updateUndoRedoState()

        // Restores the standard buttons, which paintListener may have hidden while drawing.
        updatePanelVisibility(true)
    }

    /**
     * Unlike undo, redo does not consult the action mode controller. It redoes only when the
     * project reports a step is available, then refreshes the buttons and panels either way.
     */
    private val onRedoClick = View.OnClickListener {
        if (viewModel.project.value!!.canRedo()) {
            viewModel.redo()
            vb.vPaintView.invalidate()
        }
        updateUndoRedoState()
        updatePanelVisibility(true)
    }

    /**
     * Does nothing when there is no project or no clipboard data. The shared Paste performer from
     * the repository receives the clipboard data and the flags marking a paste-button start. It is
     * then pushed with PUSH, not with the REPLACE_STACK used for tool selection.
     */
    private val onPasteClick = View.OnClickListener {
        val project = viewModel.project.value ?: return@OnClickListener
        val clipboardData = project.clipboardData ?: return@OnClickListener
        try {
            val paint = PMApp.getInstance().paintPerformersRepository
                .getPaintPerformer(Paste::class.java) as Paste
            paint.clipboardData = clipboardData
            paint.isOnLongEditingState = true
            paint.activatedByPasteButton = true
            applyPaintPerformer(paint, PaintView.PerformerPushMode.PUSH)
        } catch (e: OutOfMemoryError) {
            EventBus.getDefault().post(e)
        }
        vb.vPaintView.invalidate()
    }

    /**
     * After copying, paste is enabled only when clipboard data now exists. It stays visible while
     * either a selection or clipboard data exists, the same rule updateViewVisibilities applies.
     */
    private val onCopyClick = View.OnClickListener {
        viewModel.project.value?.let { project ->
            try {
                project.copySelection()
                vb.btnPaste.isEnabled = project.hasClipboardData()
                vb.btnPaste.visibility = if (project.hasClipboardData() || project.hasSelection.value) View.VISIBLE else View.GONE
            } catch (e: OutOfMemoryError) {
                EventBus.getDefault().post(e)
            }
        }
    }

    /**
     * Fill and deselect run as coroutines in lifecycleScope, so they are cancelled if the activity
     * is destroyed while they run.
     */
    private val onFillSelectionClick = View.OnClickListener {
        lifecycleScope.launch { FillSelectionCoroutine(this@EditorActivity).runCoroutine(this) }
    }

    private val onDeselectClick = View.OnClickListener {
        lifecycleScope.launch { ClearSelectionCoroutine(this@EditorActivity).runCoroutine(this) }
    }

    /**
     * With the config option to hide extra buttons while editing turned on, panels are hidden when
     * painting starts and restored on each paint change. With it off, both callbacks do nothing.
     */
    private var paintListener: PaintView.PaintListener = object : PaintView.PaintListener {
        override fun onPaintChanged() {
            if (PMApp.getInstance().config.isHideExtraButtonsWhileEditing)
                updatePanelVisibility(true)
        }

        override fun onPaintStarted() {
            if (PMApp.getInstance().config.isHideExtraButtonsWhileEditing)
                updatePanelVisibility(false)
        }
    }

    /**
     * Keeps the instrument action-mode controller in step with the performer on top of the paint
     * view's stack.
     */
    private val performersStackCallback = object : PaintView.PerformersStackCallback {
        override fun onPerformersChanged(
            oldPerformer: PaintPerformer?,
            newPerformer: PaintPerformer?
        ) {
            // When no new performer is given, the current controller stays active and any open
            // settings panel is left unchanged.
            newPerformer ?: return
            // The old controller is deactivated before it is replaced, so the outgoing and
            // incoming controllers are not active at the same time.
            vb.actionModesView.instrumentActionModeController?.setActive(false)
            vb.actionModesView.instrumentActionModeController =
                newPerformer.getActionModeController(this@EditorActivity)
            vb.actionModesView.instrumentActionModeController?.setActive(true)

            // If either settings layout is open, its content switches to the new performer's
            // settings view. The exception is when the layer list is attached; then the layer list
            // stays.
            if (vb.rlInstrumentSettingsPlaceP.visibility == View.VISIBLE || vb.rlInstrumentSettingsPlaceL.visibility == View.VISIBLE) {
                if (!layersView.isAttachedToWindow)
                    showSettingsPanelLayout(newPerformer.getSettingsView(this@EditorActivity, getScrollView()!!)?.view)
            }
        }

        // Supplies the performers of all instrument buttons to the paint view; buttons without a
        // performer are dropped.
        override fun getPerformers(): MutableList<PaintPerformer> {
            val buttons = paintInstrumentsPanel.buttons.entries
            return buttons.mapNotNull { (it.value as PaintInstrumentButton).paintPerformer }.toMutableList()
        }
    }

    /**
     * Turns frame panel gestures into popup menus and view model calls. Each view model call is
     * launched in lifecycleScope.
     */
    private val frameCallback = object : FramePanel.Callback {

        // The chosen menu item and the insertion position reported by the panel are passed to
        // AddFrameMenuCoroutine.
        override fun onAddClick(position: Int, anchorView: View) {
            val popup = PopupMenu(this@EditorActivity, anchorView)
            popup.inflate(R.menu.menu_frame)
            popup.setOnMenuItemClickListener { item ->
                lifecycleScope.launch { AddFrameMenuCoroutine(item, this@EditorActivity, position).runCoroutine(this) }
                true
            }
            popup.show()
        }

        // A null frame is ignored.
        override fun onFrameSelected(f: Frame?) {
            if (f != null) {
                lifecycleScope.launch {
                    viewModel.selectFrame(f)
                }
            }
        }

        // A tap on the frame that is already selected opens the menu_layer menu for that frame.
        override fun onSelectedFrameClick(f: Frame, anchorView: View) {
            val popup = PopupMenu(this@EditorActivity, anchorView)
            popup.inflate(R.menu.menu_layer)
            popup.setOnMenuItemClickListener { item ->
                lifecycleScope.launch { FrameMenuCoroutine(item, this@EditorActivity, f).runCoroutine(this) }
                true
            }
            popup.show()
        }

        override fun onFrameMoved(oldPos: Int, newPos: Int) {
            lifecycleScope.launch {
                viewModel.moveFrame(oldPos, newPos)
            }
        }
    }

    /**
     * Handles the editor overflow menu. Unknown ids fall through to the framework's
     * onOptionsItemSelected, and its result is returned.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_resize -> {
                val project = viewModel.project.value!!
                // The dialog's callback carries the new size, the content-scaling and filter flags
                // and the anchor. resetView runs only after resize has returned, so the view is
                // reset against the resized project.
                ResizeDialog(this, project) { width: Int, height: Int, scaleContent: Boolean, filter: Boolean, anchorX: Int, anchorY: Int ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        viewModel.resize(width, height, scaleContent, filter, anchorX, anchorY)
                        vb.vPaintView.resetView()
                    }
                }.show()
                true
            }
            R.id.action_export -> {
                // The guid and frame index are read when the coroutine runs on the main
                // dispatcher, so they reflect the project at that moment.
                lifecycleScope.launch(Dispatchers.Main) {
                    val intent = Intent(this@EditorActivity, ExportActivity::class.java)
                    // ExportActivity receives the project guid and the current frame index.
                    intent.putExtra("PROJECT_KEY", viewModel.project.value!!.guid)
                    intent.putExtra("PROJECT_FRAME_KEY", viewModel.project.value!!.currentFrameIndex)
                    startActivity(intent)
                }
                true
            }
            R.id.action_frames_count -> {
                // This item edits the project's frame delay, not the number of frames.
                showDefaultFrameDelayDialog()
                true
            }
            R.id.action_save -> {
                saveProject(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns the launched Job so that finishWithSave can wait for the save. The performers
     * repository is notified before the view model saves. The loading dialog covers the save, and
     * the toast appears only when saveProject reports success.
     */
    private fun saveProject(closing: Boolean): Job {
        return lifecycleScope.launch(Dispatchers.Main) {
            PMApp.getInstance().paintPerformersRepository.onProjectWillSave()
            showLoadingDialog()
            val saved = viewModel.saveProject(closing)
            loadingDialog?.dismiss()
            if (saved) {
                Toast.makeText(PMApp.getInstance(), R.string.project_saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * true restores the standard button set through updateViewVisibilities. false hides every
     * child of flContent except the paint view, the frame panel and the persistent panel.
     */
    private fun updatePanelVisibility(visible: Boolean) {
        if (visible) {
            updateViewVisibilities()
        } else {
            hidePanels()
        }
    }

    /**
     * Builds the dialog in code: a numeric field filled with the current frame delay, with a rate
     * hint below it.
     */
    private fun showDefaultFrameDelayDialog() {
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL

        val inputText = EditText(this)
        inputText.inputType = InputType.TYPE_CLASS_NUMBER
        inputText.setText(viewModel.project.value!!.frameDelay.toString())

        val hintText = TextView(this)
        // The rate is 1000 integer-divided by the delay, and the delay is raised to at least 1 so
        // a zero delay cannot divide by zero. A delay of 125 shows 8, a delay of 0 shows 1000 and
        // a delay of 300 shows 3.
        hintText.text = getString(R.string.prompt_fps, 1000 / viewModel.project.value!!.frameDelay.coerceAtLeast(1))

        // The watcher receives both the field and the hint, along with the activity.
        inputText.addTextChangedListener(
            FpsHintTextWatcher(
                inputText,
                hintText,
                this
            )
        )

        linearLayout.addView(inputText)
        linearLayout.addView(hintText)

        // Only an OK button is set. Applying the entered value is left to
        // DefaultFrameDelayListener, and closing the dialog any other way runs no code here.
        AlertDialog.Builder(this)
            .setTitle(R.string.frames_count)
            .setView(linearLayout)
            .setPositiveButton(android.R.string.ok, DefaultFrameDelayListener (inputText, this))
            .show()
    }

    /**
     * Each call builds a new non-cancellable dialog holding a padded loading text. The previous
     * reference is overwritten, not dismissed.
     */
    private fun showLoadingDialog() {
        loadingDialog = Dialog(this)
        val tv = TextView(this)
        // Gives 15dp of horizontal and 10dp of vertical padding, converted to pixels for the
        // screen density.
        val p1 = DisplayUtils.dpToPx(this, 15)
        val p2 = DisplayUtils.dpToPx(this, 10)
        tv.setPadding(p1, p2, p1, p2)
        tv.setText(R.string.loading)
        loadingDialog?.setContentView(tv)
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    /**
     * Recomputes the toolbar state from the view model and the project. frameCount and isPlaying
     * are read with !!, so both must already hold values when this runs.
     */
    private fun updateViewVisibilities() {
        val loadedProject = viewModel.project.value

        vb.btnFrames.visibility = View.VISIBLE

        // Play is shown when there is more than one frame or while playing; for example, one frame
        // during playback still shows it. The onion-skin container needs more than one frame.
        vb.btnPlay.visibility = if (viewModel.frameCount.value!! > 1 || viewModel.isPlaying.value!!)
            View.VISIBLE else View.GONE
        vb.alleVanContainer.visibility = if (viewModel.frameCount.value!! > 1)
            View.VISIBLE else View.GONE

        vb.btnTranslate.visibility = if (viewModel.isTouchModeButtonsEnabled()) View.VISIBLE else View.GONE
        vb.btnZoom.visibility = if (viewModel.isTouchModeButtonsEnabled()) View.VISIBLE else View.GONE

        vb.btnColor.visibility = View.VISIBLE
        vb.btnUndo.visibility = View.VISIBLE
        vb.btnRedo.visibility = View.VISIBLE
        vb.btnEyedropper.visibility = View.VISIBLE

        vb.tvMemoryInfo.visibility = if (viewModel.isDebugInfoEnabled()) View.VISIBLE else View.GONE

        // Paste is visible with a selection or clipboard content, but enabled only with clipboard
        // content. A selection alone therefore shows a disabled paste button, and with no project
        // it is hidden and disabled.
        vb.btnPaste.visibility = if (loadedProject
            ?.let { it.hasSelection.value || it.hasClipboardData() } == true)
            View.VISIBLE
        else
            View.GONE
        vb.btnPaste.isEnabled = loadedProject
            ?.let { it.hasClipboardData() } ?: false
        vb.btnCopy.visibility = View.VISIBLE

        vb.btnEditAction.visibility = View.VISIBLE
        vb.btnSelectionAction.visibility = if (loadedProject
            ?.let { it.hasSelection.value } == true)
            View.VISIBLE else View.GONE
        // In landscape at 600dp wide or more, btnMenu takes over this role (see
        // updateMenuButtons), so btnMore is hidden there.
        vb.btnMore.visibility = if (DisplayUtils.isLandscape(this)
            && DisplayUtils.getScreenWidthDp(this) >= 600f)
                View.GONE
            else
                View.VISIBLE
        vb.btnLayers.visibility = View.VISIBLE
    }

    /**
     * Exactly one of btnMenu and btnMore is visible; btnMenu is shown only in landscape at 600dp
     * wide or more. Any open overflow menu is dismissed and dropped, because it is anchored on a
     * button that may now be hidden.
     */
    private fun updateMenuButtons(landscape: Boolean) {
        vb.btnMenu.visibility =
            if (landscape && DisplayUtils.getScreenWidthDp(this) >= 600f)
                View.VISIBLE else View.GONE
        vb.btnMore.visibility =
            if (landscape && DisplayUtils.getScreenWidthDp(this) >= 600f)
                View.GONE else View.VISIBLE
        overflowMenu?.dismiss()
        overflowMenu = null
    }

    /**
     * Empties the old container before switching. It then picks the vertical container for wide
     * landscape and the horizontal one otherwise, and hides both panel layouts so no panel stays
     * open with emptied content.
     */
    private fun setupSettingsContainer(landscape: Boolean) {
        scrollView?.removeAllViews()
        scrollView = if (landscape && DisplayUtils.getScreenWidthDp(this) >= 600f)
            findViewById<ScrollView>(R.id.settings_vertical_container)
        else
            findViewById<ScrollView>(R.id.settings_horizontal_container)
        vb.rlInstrumentSettingsPlaceL.visibility = View.GONE
        vb.rlInstrumentSettingsPlaceP.visibility = View.GONE
    }

    /**
     * Both the back button and a system back with nothing else to close end here.
     */
    private fun finishWithSave(byButton: Boolean) {
        // The activity finishes only once the save has run, so finishing cannot cut it off.
        lifecycleScope.launch {
            saveProject(true).join()
            finishAfterTransition()
        }
    }

    /**
     * The menu is anchored to btnMore when that is visible and to btnMenu otherwise. The anchor is
     * fixed when the menu is created, which is why updateMenuButtons clears the cached menu.
     */
    private fun getOverflowMenu(): PopupMenu {
        if (overflowMenu == null) {
            val anchorView = if (vb.btnMore.visibility == View.VISIBLE) vb.btnMore else vb.btnMenu
            val menu = PopupMenu(this, anchorView)
            menu.inflate(R.menu.editor)
            menu.setOnMenuItemClickListener { item -> onMenuItemSelected(item) }
            overflowMenu = menu
        }
        return overflowMenu!!
    }

    /**
     * Children are matched by type or id, so any other overlay added to flContent is hidden as
     * well.
     */
    private fun hidePanels() {
        val childCount = vb.flContent.childCount
        for (i in 0 until childCount) {
            val child = vb.flContent.getChildAt(i)
            if (child !is PaintView && child !is FramePanel && child.id != R.id.persistent_panel) {
                child.visibility = View.GONE
            }
        }
    }

    /**
     * Must run after layersView and the instrument panel exist, because it assigns the layer list
     * callback and wires buttons to the paint view.
     */
    private fun bindListeners() {
        vb.vPaintView.paintListener = paintListener
        vb.vPaintView.performersStackCallback = performersStackCallback
        vb.btnUndo.setOnClickListener(onUndoClick)
        vb.btnRedo.setOnClickListener(onRedoClick)
        vb.btnPaste.setOnClickListener(onPasteClick)
        vb.btnCopy.setOnClickListener(onCopyClick)
        vb.btnEditAction.setOnClickListener(onFillSelectionClick)
        vb.btnSelectionAction.setOnClickListener(onDeselectClick)
        vb.btnMore.setOnClickListener { getOverflowMenu().show() }
        vb.btnMenu.setOnClickListener { getOverflowMenu().show() }
        // The colour dialog starts from the shared foreground colour on the PaintPerformer
        // companion. Picked colours go to ColorPickListener, and the history strip is shown bound
        // to the current project.
        vb.btnColor.setOnClickListener {
            val dialog = ColorDialog.create(this)
            dialog.setShowHistory(true)
            dialog.setColor(performerCompanion.foregroundColor)
            dialog.setListener { color ->
                ColorPickListener(this).onColorChanged(color)
            }
            dialog.colorsHistoryView?.let { historyView ->
                historyView.visibility = View.VISIBLE
                historyView.project = viewModel.project.value
            }
            dialog.show()
        }
        vb.framePanel.callback = frameCallback
        vb.btnPlay.setOnClickListener { viewModel.togglePlayback() }
        // A tap toggles onion skin, and the !! requires enabled to already hold a value. A long
        // press opens the onion-skin settings instead.
        vb.btnAlleVan.setOnClickListener {
            onionSkinViewModel.enabled.value = !onionSkinViewModel.enabled.value!!
        }
        vb.btnAlleVan.setOnLongClickListener {
            OnionSkinDialog(this, onionSkinViewModel).show()
            true
        }
        // Only flips the view model flag; the framesPanelVisible observer applies it to the panel
        // and to the button's checked state.
        vb.btnFrames.setOnClickListener {
            viewModel.framesPanelVisible.value = !viewModel.framesPanelVisible.value!!
        }
        // Both colour sources below write the companion's foregroundColor first and then call
        // onForegroundColorChanged, so the paint view reads the new value.
        vb.colorsHistory.listener = object : ColorsHistoryRecyclerView.ColorSelectionListener {
            override fun onColorSelected(color: Int) {
                vb.btnEyedropper.eyeDropper.setLastChoosedColor(color)
                vb.btnColor.setColor(color)
                performerCompanion.foregroundColor = color
                vb.vPaintView.onForegroundColorChanged()
                vb.btnEyedropper.isEnabled = false
            }
        }
        vb.btnEyedropper.listener = object : Eyedropper.EyedropperListener {
            override fun onColorChoosed(color: Int) {
                vb.btnColor.setColor(color)
                performerCompanion.foregroundColor = color
                vb.vPaintView.onForegroundColorChanged()
            }

            override fun onColorPreview(color: Int) {}

            override fun onReset() {}
        }
        // Translate and zoom are exclusive one-finger modes. Turning one on unchecks the other,
        // and turning the active one off returns the paint view to MAIN.
        vb.btnTranslate.setOnClickListener { view ->
            val button = view as TintableImageButton
            button.isChecked = !button.isChecked
            if (vb.btnZoom.isChecked) {
                vb.btnZoom.isChecked = false
            }
            vb.vPaintView.touchMode = if (button.isChecked) PaintView.TouchMode.ONE_FINGER_TRANSLATE else PaintView.TouchMode.MAIN
        }
        vb.btnZoom.setOnClickListener { view ->
            val button = view as TintableImageButton
            button.isChecked = !button.isChecked
            if (vb.btnTranslate.isChecked) {
                vb.btnTranslate.isChecked = false
            }
            vb.vPaintView.touchMode = if (button.isChecked) PaintView.TouchMode.ONE_FINGER_ZOOM else PaintView.TouchMode.MAIN
        }
        vb.btnBack.setOnClickListener { finishWithSave(true) }
        // The layer list opens through the same settings-panel path as tool settings.
        vb.btnLayers.setOnClickListener { onNeedDisplaySettingsPanel(layersView) }
        layersView.callback = viewModel
    }

    /**
     * Builds the instrument bar and seeds the paint view with the checked button's performer,
     * replacing the whole stack. The !! calls require initButtons to leave a checked button that
     * has a performer.
     */
    private fun setupInstrumentsPanel() {
        paintInstrumentsPanel = PaintInstrumentPanel(this)
        paintInstrumentsPanel.initButtons(this, this, purchasesViewModel)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        vb.hsvInstruments.addView(paintInstrumentsPanel, params)
        vb.vPaintView.pushPerformer(paintInstrumentsPanel.checkedButton!!.paintPerformer!!, PaintView.PerformerPushMode.REPLACE_STACK)
    }

    /**
     * setupSettingsContainer runs before the instrument panel is built. This sets scrollView and
     * hides both settings layouts before the first performer is pushed and before any listener can
     * ask for the scroll view.
     */
    private fun initBinding() {
        vb = PaintLayoutBinding.inflate(layoutInflater)
        setContentView(vb.root)

        prepareView(vb.vPaintView)
        vb.btnColor.setColor(performerCompanion.foregroundColor)
        vb.btnEyedropper.setPaintView(vb.vPaintView)
        vb.btnEyedropper.eyeDropper.setLastChoosedColor(performerCompanion.foregroundColor)
        vb.btnEyedropper.actionModesView = vb.actionModesView
        vb.btnEyedropper.colorHistoryView = vb.colorsHistory

        setupSettingsContainer(DisplayUtils.isLandscape(this))
        updateMenuButtons(DisplayUtils.isLandscape(this))

        vb.vPaintView.setOnionSkinProperties(onionSkinViewModel)
        layersView = LayerListView(this)

        setupInstrumentsPanel()

        bindListeners()

        // The config flag is cleared as soon as the hint is shown, so while the flag stays false
        // later launches take the else branch and empty the overlay.
        PMApp.getInstance().run {
            if (this.config.isNeedToShowEditorFloatingHints) {
                this.config.setNeedToShowEditorFloatingHints(false)
                vb.hintOverlay.visibility = View.VISIBLE
                vb.ivHint.setImageResource(R.drawable.ic_outline_arrow_back_24)
                vb.hintOverlay.alpha = 0f
                vb.hintOverlay.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start()
                // A tap fades the overlay out over 300ms, hides it at the end and then passes the
                // end event on to HintAnimatorListener.
                vb.hintOverlay.setOnClickListener {
                    vb.hintOverlay.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                vb.hintOverlay.visibility = View.GONE
                                // then the zoom tooltip over the first tool
                                HintAnimatorListener(this@EditorActivity).onAnimationEnd(animation)
                            }
                        })
                        .start()
                }
            } else {
                vb.hintOverlay.removeAllViews()
            }
        }
    }

    /**
     * Called before initBinding in onCreate. LiveData delivers values only once the activity is
     * started, and by then vb and layersView exist.
     */
    private fun observeViewModels() {
        viewModel.project.observe(this) { project ->
            project ?: return@observe
            // The performers repository learns of the project before any view receives it.
            val repository = PMApp.getInstance().paintPerformersRepository
            repository.onProjectLoaded(project)

            vb.framePanel.adapter?.setProject(project)
            // The frame panel, the onion-skin container and the play button are shown only for
            // multi-frame projects, and all three share one visibility.
            vb.framePanel.visibility = if (project.frames.size > 1) View.VISIBLE else View.GONE
            vb.alleVanContainer.visibility = vb.framePanel.visibility
            vb.btnPlay.visibility = vb.framePanel.visibility
            // runBlocking holds the main thread until prepareProject finishes, so setProject below
            // only receives a prepared project.
            runBlocking {
                viewModel.prepareProject(project)
            }

            // The second argument is true only when the paint view receives its first project.
            vb.vPaintView.setProject(project, vb.vPaintView.project == null)
            // These observers are tied to the activity lifecycle, not to the project. They are
            // added once per project, and removed when the activity is destroyed.
            if (observedProject !== project) {
                observedProject = project
                project.changes.observe(lifecycle, projectChangeListener)
                project.hasSelection.observe(lifecycle, selectionStateListener)
            }

            vb.colorsHistory.project = project
            layersView.project = project
            updateViewVisibilities()
        }
        // Any error message is shown and then ends the editor.
        viewModel.errorMessage.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            finish()
        }
        // A frame change hands the current project to the paint view again. It then syncs
        // undo/redo, the frame panel's selection and the layer list to the frame's selected layer;
        // a null frame passes a null layer.
        viewModel.selectedFrame.observe(this) { frame ->
            vb.vPaintView.setProject(viewModel.project.value, vb.vPaintView.project == null)
            updateUndoRedoState()
            vb.framePanel.setSelection(frame)
            layersView.selectLayer(frame?.selectedLayer)
        }
        viewModel.selectedLayer.observe(this) { frameLayer ->
            layersView.selectLayer(frameLayer)
        }
        // A null value is ignored. While playing, panels are hidden but play is forced visible;
        // stopping restores the standard buttons and stops the paint view's animation.
        viewModel.isPlaying.observe(this) {
            if (it == null) return@observe
            vb.btnPlay.setImageResource(
                if (it) R.drawable.ic_action_pause
                else R.drawable.ic_action_play
            )
            updatePanelVisibility(!it)
            if (it)
                vb.btnPlay.visibility = View.VISIBLE
            if (it) {
                vb.vPaintView.startAnimation()
            } else {
                vb.vPaintView.stopAnimation()
            }
        }
        // Applies the more-than-one-frame rule to play and the onion-skin container each time the
        // count changes.
        viewModel.frameCount.observe(this) {
            vb.btnPlay.visibility = if (it > 1) View.VISIBLE else View.GONE
            vb.alleVanContainer.visibility = if (it > 1) View.VISIBLE else View.GONE
        }
        viewModel.framesPanelVisible.observe(this) {
            vb.framePanel.visibility = if (it) View.VISIBLE else View.GONE
            vb.btnFrames.isChecked = it
        }
        // Only in debug mode. The first pair is app heap in use (total minus free) against the
        // heap limit; the second is device RAM in use (total minus available) against total RAM.
        viewModel.updateEvent.observe(this) {
            if (!viewModel.isDebugInfoEnabled()) return@observe
            vb.tvMemoryInfo.visibility = View.VISIBLE
            val runtime = Runtime.getRuntime()
            val memInfo = ActivityManager.MemoryInfo().apply {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(this)
            }
            vb.tvMemoryInfo.text = this.getString(R.string.ram_info,
                ByteCountFormatter.formatBytes(runtime.totalMemory() - runtime.freeMemory(), true),
                ByteCountFormatter.formatBytes(runtime.maxMemory(), true),

                ByteCountFormatter.formatBytes(memInfo.totalMem - memInfo.availMem, true),
                ByteCountFormatter.formatBytes(memInfo.totalMem, true)
            )
        }
        // The paint view flag and the ghost icon follow the onion-skin flag. Any settings change
        // applies all onion-skin properties again.
        onionSkinViewModel.enabled.observe(this) { enabled ->
            vb.vPaintView.onionEnabled = enabled
            vb.vPaintView.invalidate()
            vb.btnAlleVan.setImageResource(
                if (enabled)
                    R.drawable.ic_ghost_on
                else
                    R.drawable.ic_ghost_off
            )
        }

        onionSkinViewModel.settingsChanged.observe(this) {
            vb.vPaintView.setOnionSkinProperties(onionSkinViewModel)
        }
    }

    /**
     * Asks the performer to update its foreground colour before it is pushed, so a tool taken
     * after a colour change starts from the current colour.
     */
    fun applyPaintPerformer(paintPerformer: PaintPerformer, mode: PaintView.PerformerPushMode) {
        paintPerformer.updateForegroundColor()
        vb.vPaintView.pushPerformer(paintPerformer, mode)
    }

    /**
     * Both buttons are disabled while no project is loaded.
     */
    fun updateUndoRedoState() {
        vb.btnUndo.isEnabled = viewModel.project.value?.canUndo() ?: false
        vb.btnRedo.isEnabled = viewModel.project.value?.canRedo() ?: false
    }

    /**
     * Targets the P layout when it is visible and the L layout otherwise. A close is ignored while
     * that layout still runs an animation, so a second back press cannot restart the collapse.
     */
    fun closeInstrumentSettings(view: View?) {
        val settingsView = if (vb.rlInstrumentSettingsPlaceP.visibility == View.VISIBLE) vb.rlInstrumentSettingsPlaceP else vb.rlInstrumentSettingsPlaceL

        if (settingsView.animation != null && !settingsView.animation.hasEnded()) {
            return
        }
        scrollView?.removeAllViews()
        if (vb.rlInstrumentSettingsPlaceP.visibility == View.VISIBLE) {
            // The P layout collapses vertically toward its bottom edge over 250ms. The paint view
            // stays frozen until onCloseAnimationEnd.
            val anim = ScaleAnimation(
                1f, 1f,  // Start and end values for the X axis scaling
                1f, 0f,  // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f,  // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f
            ) // Pivot point of Y scaling
            anim.duration = 250
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The end handling is posted to run after the animation callback returns, not
                    // inside it.
                    Handler(Looper.getMainLooper()).post {
                        onCloseAnimationEnd(settingsView)
                    }
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            vb.vPaintView.isFreezed = true
            settingsView.startAnimation(anim)
        } else {
            scrollView?.removeAllViews()
            settingsView.visibility = View.GONE
        }
    }

    /**
     * Unfreezes the paint view, empties the container and hides the layout. It also shows the
     * frame panel again when the user has frames turned on and opening the panel had hidden it.
     */
    private fun onCloseAnimationEnd(settingsView: RelativeLayout) {
        vb.vPaintView.isFreezed = false
        getScrollView()!!.removeAllViews()
        settingsView.visibility = View.GONE
        if (viewModel.framesPanelVisible.value == true && vb.framePanel.visibility == View.GONE) {
            vb.framePanel.visibility = View.VISIBLE
        }
    }

    fun getScrollView(): ScrollView? {
        return scrollView
    }

    /**
     * The purchases view model gets the first claim on each result; only results it does not claim
     * reach the framework.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (purchasesViewModel.onActivityResult(requestCode, resultCode, data))
            return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is handled in this order: cancel an active action mode, otherwise close an open
     * settings panel, otherwise save and finish.
     */
    override fun onBackPressed() {
        if (vb.actionModesView.instrumentActionModeController?.cancel() == true) return
        if (vb.rlInstrumentSettingsPlaceP.visibility == View.VISIBLE || vb.rlInstrumentSettingsPlaceL.visibility == View.VISIBLE)
            closeInstrumentSettings(null)
        else
            finishWithSave (false)
    }

    /**
     * The settings container and menu buttons are chosen again for the new orientation.
     * setupSettingsContainer also closes both settings layouts.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        setupSettingsContainer(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        updateMenuButtons(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        vb.actionModesView.notifyConfigurationChanged(newConfig)
    }

    /**
     * The order matters. The view models exist before observers attach, the binding is inflated
     * before any value can be delivered, and loadProject runs last. The !! throws when the
     * PROJECT_DATA_KEY extra is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Small screens are kept in portrait
        if (!DisplayUtils.isLargeScreen(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        viewModel = ServiceLocator.getViewModel(EditorViewModel::class, this)
        onionSkinViewModel = ServiceLocator.getViewModel(OnionSkinViewModel::class, this)
        purchasesViewModel = ServiceLocator.getViewModel(PurchasesViewModel::class, this)
        observeViewModels()
        initBinding()

        viewModel.loadProject(this, intent.getStringExtra("PROJECT_DATA_KEY")!!)
    }

    /**
     * The performers live in an app-wide repository, so the references they hold to this
     * activity's controllers, settings views and panel buttons are cleared here.
     */
    override fun onDestroy() {
        PMApp.getInstance().paintPerformersRepository.performers.forEach {
            it.value.actionModeController?.attachActivity(null)
            it.value.settingsView = null
            it.value.panelButton = null
        }
        super.onDestroy()
    }

    /**
     * If the chosen layout is already open, only its content is swapped. When leftPanel is true
     * (landscape, 600dp wide or more), the L layout opens with its content at once. Otherwise the
     * P layout is sized to half of flContent and grows upward from its bottom over 250ms, and its
     * content is added after the animation.
     */
    fun onNeedDisplaySettingsPanel(b: View?) {
        val leftPanel =
            DisplayUtils.isLandscape(this)
                    && DisplayUtils.getScreenWidthDp(this) >= 600f
        val layout = if (leftPanel) vb.rlInstrumentSettingsPlaceL else vb.rlInstrumentSettingsPlaceP
        if (layout.visibility == View.VISIBLE) {
            showSettingsPanelLayout(b)
        } else {
            layout.visibility = View.VISIBLE
            // Opening the P layout for tool settings hides a visible frame panel. For the layer
            // list the frame panel is left, and showSettingsPanelLayout decides.
            if (vb.rlInstrumentSettingsPlaceP == layout && b != layersView && viewModel.framesPanelVisible.value == true)
                vb.framePanel.visibility = View.GONE
            if (leftPanel) {
                showSettingsPanelLayout(b)
            } else {
                scrollView!!.removeAllViews()

                val params = layout.layoutParams as RelativeLayout.LayoutParams
                // For example, a 1600px-high flContent gives an 800px panel. A layout pass is
                // requested only when the height actually changes.
                val newHeight = vb.flContent.height / 2
                if (params.height != newHeight) {
                    params.height = newHeight
                    layout.requestLayout()
                }

                val anim: Animation = ScaleAnimation(
                    1f, 1f,  // Start and end values for the X axis scaling
                    0f, 1f,  // Start and end values for the Y axis scaling
                    Animation.RELATIVE_TO_SELF, 0f,  // Pivot point of X scaling
                    Animation.RELATIVE_TO_SELF, 1f
                ) // Pivot point of Y scaling
                anim.duration = 250
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        Handler(Looper.getMainLooper()).post {
                            vb.vPaintView.isFreezed = false
                            showSettingsPanelLayout(b)
                        }
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                vb.vPaintView.isFreezed = true
                layout.startAnimation(anim)
            }
        }
    }

    /**
     * Receives the OutOfMemoryError posted by paste and copy, but only while registered between
     * onStart and onStop. If the toast itself fails, that exception is recorded in Crashlytics.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOutOfMemory(e: OutOfMemoryError) {
        try {
            ToastHelper.showToast(this, R.string.out_of_memory_err_message)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onPause() {
        val pmApp = PMApp.getInstance()
        // Tool preferences are saved on every pause, whether or not the activity is finishing.
        pmApp.paintPerformersRepository.savePrefs()
        // When finishing, any open settings panel is closed and the performers are prepared for
        // saving and detached. Otherwise EditorService is started with the project guid, and
        // onResume stops it again.
        if (isFinishing) {
            closeInstrumentSettings(null)
            scrollView!!.removeAllViews()
            pmApp.paintPerformersRepository.onProjectWillSave()
            pmApp.paintPerformersRepository.onDetachActivity()
        } else {
            viewModel.project.value?.let { project ->
                editorServiceCompanion.start(this, project.guid)
            }
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Billing is reconnected and the undo/redo state refreshed on every resume.
        purchasesViewModel.connectBilling(this)

        updateUndoRedoState()
        editorServiceCompanion.instance?.stopSelf()
    }

    /**
     * EventBus registration spans onStart to onStop, so errors posted while the activity is
     * stopped are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Empties the container, then moves the view in. Its previous parent is emptied first, because
     * a view can be attached to only one parent; a null view leaves the container empty.
     */
    fun showSettingsPanelLayout(view: View?) {
        scrollView!!.removeAllViews()
        if (view != null) {
            val parent = view.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeAllViews()
            }
            scrollView!!.addView(view)
        }
        // The layer list can share the screen with the frame panel in the P layout when frames are
        // turned on. Any other content hides the frame panel.
        if (view == layersView) {
            if (vb.rlInstrumentSettingsPlaceP.visibility == View.VISIBLE && viewModel.framesPanelVisible.value == true) {
                vb.framePanel.visibility = View.VISIBLE
                layersView.setFramesPanelShown(true)
            } else {
                layersView.setFramesPanelShown(false)
            }
        } else {
            if (vb.framePanel.visibility == View.VISIBLE)
                vb.framePanel.visibility = View.GONE
        }
    }

    /**
     * A newly selected tool replaces the whole performer stack.
     */
    override fun onPerformerSelected(newPerformer: PaintPerformer) {
        applyPaintPerformer(newPerformer, PaintView.PerformerPushMode.REPLACE_STACK)
    }

    /**
     * Reselecting a tool opens or swaps in its settings view. A null performer or a null settings
     * view still opens the panel, leaving it empty.
     */
    override fun onPerformerReselected(performer: PaintPerformer?) {
        val settingsView = performer?.getSettingsView(this, scrollView!!)?.view
        onNeedDisplaySettingsPanel(settingsView)
    }
}
