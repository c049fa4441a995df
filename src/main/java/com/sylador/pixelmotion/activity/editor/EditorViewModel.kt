/*
 * Backs the editor screen by holding the loaded project and mirroring its state into LiveData:
 * selected frame and layer, frame count, playback flag, frames-panel visibility and an updateEvent
 * tick. Frame and layer edits go through project.applyCommand, either as action objects or as
 * CallbackOperation pairs whose onBefore applies a change and whose onAfter restores it. After
 * each edit the LiveData mirrors are refreshed and updateEvent is posted. Layer-list gestures
 * arrive through the LayerCallback overrides, and each one launches on scope. In those callbacks a
 * linked layer stands for the layers with the same name in the other frames. loadProject must
 * publish a project first; most methods return early while projectLive is null, but redo, undo and
 * deleteFrame dereference it with !!.
 */
package com.sylador.pixelmotion.activity.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.service.EditorService
import com.sylador.pixelmotion.service.SyncDriveService
import com.sylador.pixelmotion.singleton.ProjectStorage
import app.di.BaseViewModel
import app.di.ServiceLocator
import app.frame.ClipboardData
import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.frame.SyncingState
import frameactions.AddFrameAction
import frameactions.RemoveFrameAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.action.layer.MergeLayerAction
import layeractions.MoveLayersAction
import layeractions.RemoveLayersAction
import layeractions.ReorderLayersAction
import layers.LayerListView
import app.paint.operation.CallbackOperation
import reporting.ErrorReporter

class EditorViewModel : BaseViewModel(), LayerListView.LayerCallback {
    /**
     * Null until publishProject posts a loaded project.
     */
    val projectLive = MutableLiveData<Project?>()
    /** The loaded project, under the name the activity uses for [projectLive]. */
    val project: MutableLiveData<Project?> get() = projectLive
    /**
     * Mirrors project.currentFrame for observers; it is written by selectFrame, undo, redo,
     * deleteFrame and updateProject.
     */
    val selectedFrame = MutableLiveData<Frame?>()
    /**
     * Mirrors the current frame's selected layer; it is written by selectLayerFromCoroutine and
     * after merges.
     */
    val selectedLayer = MutableLiveData<FrameLayer?>()
    /**
     * Posted from the IO coroutine in loadProject, with text taken from string resources.
     */
    val errorMessage = MutableLiveData<String>()
    /**
     * Starts false so that togglePlayback's !! never meets null.
     */
    val isPlaying = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Starts at 0 until a project is published, then follows project.frameCount after frame
     * inserts, deletes, undo and redo.
     */
    val frameCount = MutableLiveData<Int>().apply { value = 0 }
    /**
     * Starts hidden and is shown by publishProject when the project has more than one frame.
     */
    val framesPanelVisible = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Carries no data; observers treat each post as a signal to redraw. postValue delivers only
     * the latest of several posts made before the main thread runs, so a burst of edits can arrive
     * as one notification.
     */
    val updateEvent = MutableLiveData<Unit>()
    /**
     * Reads the app config on every call, so a changed setting applies without recreating the
     * ViewModel.
     */
    fun isDebugInfoEnabled(): Boolean = PMApp.getInstance().config.isShowMemoryInfo
    fun isTouchModeButtonsEnabled(): Boolean = PMApp.getInstance().config.isShowOneFingerZoomMoveButtons
    private val projectStorage = ServiceLocator.get(ProjectStorage::class, this)

    /**
     * Moves the project's selection first, passing notify through to moveLayerTo, then mirrors it
     * into selectedLayer. Each step is skipped when it is already in place. It assigns .value,
     * which LiveData allows only on the main thread, so callers must run there.
     */
    private suspend fun selectLayerFromCoroutine(layer: FrameLayer, notify: Boolean) {
        // Does nothing when there is no project or no current frame.
        val frame = projectLive.value?.currentFrame ?: return
        if (frame.selectedLayer != layer) {
            projectLive.value?.moveLayerTo(frame, layer, true, notify)
            updateEvent.postValue(Unit)
        }
        if (selectedLayer.value != layer) {
            selectedLayer.value = layer
        }
    }

    fun redo() {
        // Throws if no project is loaded. currentFrame is read again after redo because the redone
        // command can change it, for example by re-adding a frame.
        projectLive.value!!.also { project ->
            project.redo()
            selectedFrame.value = projectLive.value?.currentFrame
            val count = project.frameCount
            // frameCount is compared first so observers are notified only when a redone frame add
            // or remove changed the count.
            if (frameCount.value != count) {
                frameCount.value = count
            }
            updateEvent.postValue(Unit)
        }
    }

    fun undo() {
        // Works the same as redo: the selected frame and frameCount are re-read because undoing a
        // frame command can change both.
        projectLive.value!!.also { project ->
            project.undo()
            selectedFrame.value = projectLive.value?.currentFrame
            val count = project.frameCount
            if (frameCount.value != count) {
                frameCount.value = count
            }
            updateEvent.postValue(Unit)
        }
    }

    /**
     * Forwards to Project.resize and does nothing without a project. It posts no updateEvent.
     */
    suspend fun resize(
        w: Int,
        h: Int,
        enlarge: Boolean,
        stretch: Boolean,
        targetX: Int,
        targetY: Int
    ) {
        val projectValue = projectLive.value
        projectValue?.resize(w, h, enlarge, stretch, targetX, targetY)
    }

    suspend fun saveProject(externalCall: Boolean): Boolean {
        val project = projectLive.value ?: return false
        // An external call clears editingState before the pending check, so the project leaves
        // editing mode even when nothing needs saving.
        if (externalCall) {
            project.editingState.value = false
        }
        // Returns true only when a save actually ran.
        if (!project.isPendingSave) {
            return false
        }
        project.save()
        // Only external saves queue a Drive sync, and only after the save has finished.
        if (externalCall) {
            SyncDriveService.enqueueProjectSync(project)
        }
        return true
    }

    suspend fun selectFrame(frame: Frame, notify: Boolean = true) {
        // Only a real change reaches the project and posts updateEvent, and the mirror is likewise
        // written only when it differs.
        if (projectLive.value?.currentFrame != frame) {
            projectLive.value?.selectFrame(frame, true, notify)
            updateEvent.postValue(Unit)
        }
        if (selectedFrame.value != frame) {
            selectedFrame.value = frame
        }
    }

    suspend fun insertFrame(index: Int, duplicate: Boolean) {
        val project = projectLive.value ?: return
        // The copy source is the frame just before the insertion point; index <= size keeps index
        // - 1 in range. For example, inserting at 2 with duplicate copies frames[1], while
        // inserting at 0 always gives a blank frame.
        val copy = if (duplicate && index != 0 && index <= project.frames.size) project.frames[index - 1] else null
        try {
            project.applyCommand(AddFrameAction(index, copy))
        } catch (e: OutOfMemoryError) {
            ErrorReporter.getInstance().report(e)
            return
        }
        // The new frame is read back at frames[index], where AddFrameAction is expected to have
        // placed it.
        selectFrame(project.frames[index], true)
        frameCount.value = project.frameCount
        updateEvent.postValue(Unit)
    }

    fun loadProject(context: Context, projectGUID: String) {
        // Runs on the IO dispatcher, so every LiveData write on this path, including those in
        // publishProject, uses postValue.
        scope.launch(Dispatchers.IO) {
            // A running EditorService is stopped. If it still holds this project, that project is
            // published instead of loading from storage.
            editorServiceCompanion.instance?.let {
                it.stopSelf()
                if (it.project != null && it.project!!.guid == projectGUID) {
                    publishProject(it.project!!)
                    return@launch
                }
            }
            // A GUID with no stored project posts the generic error.
            val project = projectStorage.findProjectByGuid(projectGUID)
            if (project == null) {
                errorMessage.postValue(context.getString(R.string.error))
                return@launch
            }
            // A project that is currently syncing is refused and not opened.
            if (project.syncState.value is SyncingState) {
                errorMessage.postValue(context.getString(R.string.project_syncing_try_later))
                return@launch
            }
            // Set before drawing; saveProject(true) clears it again.
            project.editingState.value = true
            project.drawAllLayers()
            if (project.frames.isEmpty()) {
                // an empty project gets a first frame
                project.createFrame(0, null)
                val frame = project.frames[0]
                project.selectFrame(frame, false, false)
            }
            // The selected layer's bitmap must load. If it does not, only an error is posted and
            // the project is never published.
            val layer = project.currentFrame?.selectedLayer
            val bitmap = layer?.loadBitmap()
            if (layer == null || bitmap == null) {
                errorMessage.postValue(context.getString(R.string.error))
            } else {
                project.ensureBitmaps(layer)
                publishProject(project)
            }
        }
    }

    /**
     * Uses postValue only, so this may be called from any thread. framesPanelVisible is only ever
     * set true here.
     */
    private fun publishProject(project: Project) {
        projectLive.postValue(project)
        frameCount.postValue(project.frameCount)
        if (project.frameCount > 1) {
            framesPanelVisible.postValue(true)
        }
        updateEvent.postValue(Unit)
    }

    fun setFrameDelay(frame: Frame, delay: Int) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            // Same pattern as setDefaultFrameDelay, applied to this frame's delay.
            project.applyCommand(CallbackOperation(object : CallbackOperation.OperationCallback {
                // Overwritten on each onBefore, so a redo captures the delay that is current at
                // that moment before applying the new one.
                var previousDelay: Int = 0

                override fun onBefore(project: Project) {
                    previousDelay = frame.delay
                    frame.delay = delay
                }

                override fun onAfter(project: Project) {
                    frame.delay = previousDelay
                }
            }))
        }
    }

    /**
     * Changes the project-wide default delay through an undoable command. Like setFrameDelay, it
     * posts no updateEvent.
     */
    fun setDefaultFrameDelay(delay: Int) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            project.applyCommand(CallbackOperation(object : CallbackOperation.OperationCallback {
                var previousDelay = 0
                override fun onBefore(project: Project) {
                    previousDelay = project.frameDelay
                    project.frameDelay = delay
                }

                override fun onAfter(project: Project) {
                    project.frameDelay = previousDelay
                }
            }))
        }
    }

    fun togglePlayback() {
        // Flips the flag; the !! is safe only because the value starts as false.
        isPlaying.value = !isPlaying.value!!
    }

    override fun onLayerVisibilityToggled(frame: Frame, layer: FrameLayer) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            val linkedLayers = ArrayList<FrameLayer>()
            // For a linked layer, each frame contributes its first linked layer with the same name
            // whose hidden state matches the tapped layer's, so all of them flip to the same new
            // state. A frame whose matching layer already differs contributes nothing.
            if (layer.isLinked) {
                for (f in project.frames) {
                    for (l in f.layers) {
                        if (l.isLinked && l.name == layer.name) {
                            if (l.isHidden == layer.isHidden) {
                                linkedLayers.add(l)
                                break
                            }
                        }
                    }
                }
            } else {
                linkedLayers.add(layer)
            }
            try {
                project.applyCommand(CallbackOperation(object :
                    CallbackOperation.OperationCallback {
                    // Flipping undoes itself, so onBefore and onAfter run the same loop.
                    override fun onBefore(project: Project) {
                        for (l in linkedLayers) {
                            l.isHidden = !l.isHidden
                        }
                    }

                    override fun onAfter(project: Project) {
                        for (l in linkedLayers) {
                            l.isHidden = !l.isHidden
                        }
                    }
                }))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayersMerged(
        frame: Frame,
        layer: FrameLayer,
        frames: ArrayList<Pair<Frame, Int>>
    ) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            // The (frame, index) pairs are passed unchanged to project.mergeLayers. The selection
            // mirror is then re-read because merging can change frame.selectedLayer.
            project.mergeLayers(frame, layer, frames)
            selectedLayer.value = frame.selectedLayer
            updateEvent.postValue(Unit)
        }
    }

    /**
     * Flips isLinked only on the given layer, not on its namesakes in other frames.
     */
    override fun onLayerLinkToggled(layer: FrameLayer) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            try {
                project.applyCommand(CallbackOperation(object :
                    CallbackOperation.OperationCallback {
                    override fun onBefore(project: Project) {
                        layer.isLinked = !layer.isLinked
                    }

                    override fun onAfter(project: Project) {
                        layer.isLinked = !layer.isLinked
                    }
                }))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerInserted(
        frame: Frame,
        index: Int,
        openAt: LayerListView.InsertPosition,
        applyToAllFrames: Boolean
    ) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            val mergeWithLayers = ArrayList<Triple<Frame, Int, FrameLayer?>>()
            // ABOVE puts the new layer at index + 1, BELOW at index, and anything else on top at
            // layers.size. For example, ABOVE on index 2 gives 3.
            val newLayerIndex = when (openAt) {
                LayerListView.InsertPosition.ABOVE -> index + 1
                LayerListView.InsertPosition.BELOW -> index
                else -> frame.layers.size
            }
            if (applyToAllFrames) {
                // ON_TOP uses each frame's own top. Otherwise each frame is searched for the first
                // layer named like frame.layers[index] and gets that position, plus one for ABOVE.
                // A frame with no such name gets no new layer.
                if (openAt == LayerListView.InsertPosition.ON_TOP) {
                    for (f in project.frames) {
                        mergeWithLayers.add(Triple(f, f.layers.size, null))
                    }
                } else {
                    val layer = frame.layers[index]
                    for (f in project.frames) {
                        var i = 0
                        for (l in f.layers) {
                            if (l.name == layer.name) {
                                if (openAt == LayerListView.InsertPosition.ABOVE) {
                                    i++
                                }
                                // The null third element asks for a new layer, whereas
                                // onLayerDuplicated passes the source layer in that slot.
                                mergeWithLayers.add(Triple(f, i, null))
                                break
                            }
                            i++
                        }
                    }
                }
            } else {
                mergeWithLayers.add(Triple(frame, newLayerIndex, null))
            }
            try {
                project.applyCommand(MoveLayersAction(mergeWithLayers))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            val selectLayerIndex = newLayerIndex
            // Selects the clicked frame's layer at the computed index, which is where the new
            // layer is expected to sit after the action.
            selectLayerFromCoroutine(frame.layers[selectLayerIndex], true)
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerRenamed(frame: Frame, layer: FrameLayer, newName: String) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            val linkedLayers = ArrayList<FrameLayer>()
            val linkedLayersFrames = ArrayList<Frame>()
            // For a linked layer, the first linked layer with the same name is taken from each
            // frame, together with its frame. The frames are later used for the free-name check.
            if (layer.isLinked) {
                for (f in project.frames) {
                    for (l in f.layers) {
                        if (l.isLinked && l.name == layer.name) {
                            linkedLayers.add(l)
                            linkedLayersFrames.add(f)
                            break
                        }
                    }
                }
            } else {
                linkedLayers.add(layer)
                linkedLayersFrames.add(frame)
            }
            // numbered suffix until the name is free in all affected frames
            var i = 1
            var newNamePostfixed = newName
            // Tries newName, then "newName #2", "newName #3" and so on. If "Ink" and "Ink #2" are
            // both taken in any affected frame, the result is "Ink #3".
            while (linkedLayersFrames.any { f -> f.layers.any { it.name == newNamePostfixed } }) {
                i++
                newNamePostfixed = "$newName #$i"
            }
            // Undo restores every renamed layer to this name, which all of them shared because
            // they were matched by name.
            val oldName = layer.name
            try {
                project.applyCommand(CallbackOperation(object : CallbackOperation.OperationCallback {
                    override fun onBefore(project: Project) {
                        for (l in linkedLayers) {
                            l.name = newNamePostfixed
                        }
                    }

                    override fun onAfter(project: Project) {
                        for (l in linkedLayers) {
                            l.name = oldName
                        }
                    }
                }))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerMerged(frame: Frame, layer: FrameLayer) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            // Merges into the layer directly below, so the layer must not be at index 0. The
            // mirror is refreshed afterwards because the merge can change frame.selectedLayer.
            val below = frame.layers[frame.layers.indexOf(layer) - 1]
            project.applyCommand(MergeLayerAction(frame, below, layer))
            selectedLayer.value = frame.selectedLayer
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerFocused(frame: Frame, layer: FrameLayer) {
        // runBlocking makes the caller wait until the selection is done, so the layer is selected
        // when the callback returns. onLayerMoved also calls this from inside its coroutine.
        return runBlocking {
            selectLayerFromCoroutine(layer, true)
        }
    }

    override fun onLayerDeleted(frame: Frame, layer: FrameLayer) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            // The layer below is selected before removal; for the bottom layer it is the one above,
            // which then becomes the bottom layer (index 0).
            var neighbourIndex = frame.layers.indexOf(layer) - 1
            val neighbour = frame.layers[if (neighbourIndex < 0) 1 else neighbourIndex]
            if (neighbourIndex < 0) {
                neighbourIndex = 0
            }
            selectLayerFromCoroutine(neighbour, true)
            val toDelete = ArrayList<Pair<Frame, Int>>()
            // Unlike rename, there is no break here, so every linked namesake in every frame is
            // collected with its index for removal.
            if (layer.isLinked) {
                for (f in project.frames) {
                    for (l in f.layers) {
                        if (l.isLinked && l.name == layer.name) {
                            toDelete.add(Pair(f, f.layers.indexOf(l)))
                        }
                    }
                }
            } else {
                toDelete.add(Pair(frame, frame.layers.indexOf(layer)))
            }
            project.applyCommand(RemoveLayersAction(toDelete))
            // Selects again after the removal because indices have shifted. Deleting index 3
            // leaves the neighbour at 2, while deleting index 0 moves the old index-1 layer down
            // to 0.
            selectLayerFromCoroutine(frame.layers[neighbourIndex], true)
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerMoved(
        frame: Frame,
        layer: FrameLayer,
        oldIndex: Int,
        newIndex: Int
    ) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            val toMove = ArrayList<Triple<Frame, Int, Int>>()
            // Each linked namesake gets newIndex clamped to its own frame's last index, never
            // below 0. For example, newIndex 5 in a frame of 3 layers becomes 2. A frame whose
            // layer already sits at its target is left out.
            if (layer.isLinked) {
                for (f in project.frames) {
                    for (l in f.layers) {
                        if (l.isLinked && l.name == layer.name) {
                            val i = f.layers.indexOf(l)
                            var newSelectedLayerIndex = newIndex
                            if (newSelectedLayerIndex > f.layers.size - 1) {
                                newSelectedLayerIndex = f.layers.size - 1
                                if (newSelectedLayerIndex < 0) newSelectedLayerIndex = 0
                            }
                            if (i != newSelectedLayerIndex) {
                                toMove.add(Triple(f, i, newSelectedLayerIndex))
                            }
                        }
                    }
                }
            } else {
                toMove.add(Triple(frame, oldIndex, newIndex))
            }
            try {
                project.applyCommand(ReorderLayersAction(toMove))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            // If the selection moved away from the dragged layer during the reorder, the dragged
            // layer is focused again.
            if (frame.selectedLayer != layer) {
                onLayerFocused(frame, layer)
            }
            updateEvent.postValue(Unit)
        }
    }

    override fun onLayerDuplicated(frame: Frame, layer: FrameLayer) {
        scope.launch {
            val project = projectLive.value ?: return@launch
            val toMove = ArrayList<Triple<Frame, Int, FrameLayer?>>()
            val selectLayerIndex = frame.layers.indexOf(layer)
            // The linked branch matches by name alone, without checking isLinked, taking the first
            // namesake in each frame together with its position.
            if (layer.isLinked) {
                for (f in project.frames) {
                    var i = 0
                    for (l in f.layers) {
                        if (l.name == layer.name) {
                            toMove.add(Triple(f, i, l))
                            break
                        }
                        i++
                    }
                }
            } else {
                toMove.add(Triple(frame, selectLayerIndex, layer))
            }
            try {
                project.applyCommand(MoveLayersAction(toMove))
            } catch (e: OutOfMemoryError) {
                ErrorReporter.getInstance().report(e)
                return@launch
            }
            // Selects whatever sits at the source layer's original index once MoveLayersAction has
            // run.
            selectLayerFromCoroutine(frame.layers[selectLayerIndex], true)
            updateEvent.postValue(Unit)
        }
    }

    suspend fun deleteFrame(frame: Frame) {
        // A project must keep at least one frame, so a lone frame is refused with a toast.
        if ((projectLive.value?.frames?.size ?: 0) < 2) {
            Toast.makeText(
                PMApp.getInstance(),
                PMApp.getInstance().getString(R.string.cant_remove_last_frame),
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        var positionToSelect = 0
        // The previous frame is selected before removal. Deleting frames[3] selects frames[2].
        // Deleting frames[0] selects the second frame, which after removal is at position 0.
        var index = projectLive.value?.frames?.indexOf(frame) ?: 0
        --index
        if (index >= 0) {
            positionToSelect = index
        }
        val frameToSelect = projectLive.value!!.frames[if (index >= 0) positionToSelect else 1]
        // The neighbour becomes the current frame before the removal is applied.
        selectFrame(frameToSelect, true)
        val project = projectLive.value!!
        // The index is re-read right before removal and handed to RemoveFrameAction.
        val frameIndex = project.frames.indexOf(frame)
        project.applyCommand(RemoveFrameAction(frameIndex))
        // After removal the neighbour sits at positionToSelect in both cases: the frame before the
        // removed one keeps its index, and the second frame moves down to 0.
        selectedFrame.value = projectLive.value!!.frames[positionToSelect]
        frameCount.value = projectLive.value!!.frameCount
        updateEvent.postValue(Unit)
    }

    /**
     * Loads the bitmaps of every layer of the current frame, so the paint view draws the whole
     * frame from its first frame on.
     */
    suspend fun prepareProject(project: Project) {
        project.currentFrame?.layers?.forEach { it.loadBitmap() }
    }

    /** Moves a frame in the strip; the moved frame stays the selected one. */
    suspend fun moveFrame(fromIndex: Int, toIndex: Int) {
        // The current frame's selected layer index is passed on, so the same layer position stays
        // selected in the moved frame.
        updateProject(fromIndex, toIndex, true, true, projectLive.value?.currentFrame?.selectedIndex ?: 0, toIndex)
    }

    /**
     * Moves the frame at [fromIndex] to [toIndex], then selects the moved frame ([selectTo]) or the
     * frame now at [currentFrameIndex], and in it the layer at [currentIndex]. [forceApply] is
     * passed on as the selection's notify flag.
     */
    suspend fun updateProject(fromIndex: Int, toIndex: Int, selectTo: Boolean, forceApply: Boolean, currentIndex: Int, currentFrameIndex: Int) {
        val project = projectLive.value ?: return
        // An out-of-range index on either side makes the whole call a no-op.
        if (fromIndex !in project.frames.indices || toIndex !in project.frames.indices) return
        val moved = project.frames[fromIndex]
        if (fromIndex != toIndex) project.moveFrame(fromIndex, toIndex)
        // When selectTo is false and currentFrameIndex is out of range, the moved frame is
        // selected instead.
        val frame = if (selectTo) moved else project.frames.getOrNull(currentFrameIndex) ?: moved
        selectFrame(frame, forceApply)
        // Set again even when unchanged, so the strip redraws the new order.
        selectedFrame.value = frame
        // A layer index outside the selected frame's layers leaves the layer selection unchanged.
        frame.layers.getOrNull(currentIndex)?.let { selectLayerFromCoroutine(it, forceApply) }
        updateEvent.postValue(Unit)
    }

    /** Puts the frame's visible layers, composited at project size, on the clipboard for Paste. */
    fun copyFrame(frame: Frame) {
        val project = projectLive.value ?: return
        // Makes a new ARGB_8888 bitmap at project size on every call. The layers are drawn onto a
        // transparent background, and the clip rectangle covers the whole project.
        val bitmap = Bitmap.createBitmap(project.width, project.height, Bitmap.Config.ARGB_8888)
        frame.drawLayers(Canvas(bitmap), null, null, Color.TRANSPARENT)
        project.clipboardData = ClipboardData(bitmap, RectF(0f, 0f, project.width.toFloat(), project.height.toFloat()), false)
        updateEvent.postValue(Unit)
    }
}
