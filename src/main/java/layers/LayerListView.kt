/*
 * Shows the current frame's layers as a list and turns taps, popup menu choices, dialogs and drags
 * into calls on a LayerCallback, which performs the actual layer changes. Setting project takes
 * its current frame and rebuilds the list. The adapter and its ItemTouchHelper are created
 * together on the first updateList call that has a frame. Later calls swap the frame into that
 * same adapter. After most edits the editor's paint view is asked to redraw. A drag records where
 * it started and where it ended, and reports one move when the row is released.
 */
package layers

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecyclerDialogBinding
import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.editor.EditorActivity

/**
 * Implements LayerAdapter.LayerItemListener so the adapter's rows report clicks, toggles and menu
 * requests back to this view.
 */
class LayerListView(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
): RelativeLayout(context, attrs, defStyleAttr), LayerAdapter.LayerItemListener {

	var project: Project? = null
		set(value) {
			// The frame comes from the project's currentFrame. A null project leaves frame null,
			// so updateList does nothing and the old rows stay on screen.
			field = value
			frame = project?.currentFrame
			updateList()
		}
	/**
	 * The frame whose layers are listed; the menu, the add button and drag moves all act on it.
	 */
	var frame: Frame? = null
	/**
	 * Every edit goes through this callback; while it is null, user actions are silently dropped.
	 */
	var callback: LayerCallback? = null
	/**
	 * Stays null until updateList first runs with a non-null frame.
	 */
	private var adapter: LayerAdapter? = null
	private val binding = RecyclerDialogBinding.inflate(LayoutInflater.from(context), this)

	init {
		binding.recyclerView.setHasFixedSize(true)
		// With reverseLayout set to true, list index 0 is drawn at the bottom, so higher indices
		// appear higher. This matches ON_TOP adding at layers.size and merge targeting index - 1
		// as the layer below.
		binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
		binding.actionButton.setOnClickListener {
			frame?.let {
				// The position is one past the last index: with 3 layers it is 3.
				addLayer(it, it.layers.size, InsertPosition.ON_TOP)
			}
		}
	}

	fun setFramesPanelShown(extra: Boolean) {
		// Reserves bottom padding the height of a tool button when extra is true, and removes it
		// otherwise.
		setPadding(0, 0, 0, if (extra) context.resources.getDimensionPixelSize(R.dimen.tool_button_height) else 0)
	}

	private fun addLayer(frame: Frame, position: Int, insertPosition: InsertPosition) {
		// Without a project no dialog opens and nothing is inserted.
		val project = this.project ?: return
		// With a single frame there is nothing to synchronise, so the insert goes straight through
		// with synchronized false.
		if (project.frames.size > 1) {
			// ask whether the new layer should be added to every frame
			AlertDialog.Builder(context)
				.setTitle(R.string.dialog_all_frames_tile)
				.setMessage(R.string.dialog_add_same_layer_message)
				.setPositiveButton(R.string.yes) { _, _ -> callback?.onLayerInserted(frame, position, insertPosition, true) }
				.setNegativeButton(R.string.no) { _, _ -> callback?.onLayerInserted(frame, position, insertPosition, false) }
				.setNeutralButton(android.R.string.cancel) { _, _ -> }
				.show()
		} else {
			callback?.onLayerInserted(frame, position, insertPosition, false)
		}
	}

	private fun renameLayer(project: Project, frame: Frame, layer: FrameLayer) {
		val editor = EditText(context).also {
			it.setText(layer.name)
		}
		AlertDialog.Builder(context)
			.setTitle(R.string.dialog_rename_layer_title)
			.setView(editor)
			.setPositiveButton(android.R.string.ok) { _, _ ->
				val newName = editor.text.toString().trim()
				if (newName != layer.name) {
					callback?.onLayerRenamed(frame, layer, newName)
				}
			}
			.setNegativeButton(android.R.string.cancel) { _, _ -> }
			.show()
	}

	override fun onLayerClick(layer: FrameLayer) {
		// Ignored while no frame is set.
		frame?.let { callback?.onLayerFocused(it, layer) }
	}

	override fun onLayerLinkToggled(layer: FrameLayer) {
		callback?.onLayerLinkToggled(layer)
	}

	override fun onLayerVisibilityToggled(layer: FrameLayer) {
		frame?.let {
			callback?.onLayerVisibilityToggled(it, layer)
			((context as EditorActivity).vb.vPaintView).postInvalidate()
		}
	}

	override fun onLayerMenuRequested(layer: FrameLayer, anchorView: View) {
		val project = this.project ?: return
		val frame = this.frame ?: return
		// The popup is anchored to the row view that asked for it.
		val menu = PopupMenu(context, anchorView)
		menu.inflate(R.menu.layers_list_item)
		// The last layer cannot be deleted.
		if (frame.layers.size < 2) {
			menu.menu.findItem(R.id.layer_menu_delete).isEnabled = false
		}
		// Merge is disabled for layer 0 because merging goes into the layer below, and layer 0
		// has none.
		if (frame.layers.indexOf(layer) == 0) {
			menu.menu.findItem(R.id.layer_menu_merge).isEnabled = false
		}
		menu.setOnMenuItemClickListener {
			when (it.itemId) {
				R.id.layer_menu_add_above -> {
					// Both "add above" and "add below" pass the layer's current index;
					// InsertPosition tells the callback which side to use.
					addLayer(frame, frame.layers.indexOf(layer), InsertPosition.ABOVE)
					true
				}
				R.id.layer_menu_add_below -> {
					addLayer(frame, frame.layers.indexOf(layer), InsertPosition.BELOW)
					true
				}
				R.id.layer_menu_rename -> {
					renameLayer(project, frame, layer)
					true
				}
				R.id.layer_menu_delete -> {
					callback?.onLayerDeleted(frame, layer)
					((context as EditorActivity).vb.vPaintView).postInvalidate()
					true
				}
				R.id.layer_menu_duplicate -> {
					callback?.onLayerDuplicated(frame, layer)
					((context as EditorActivity).vb.vPaintView).postInvalidate()
					true
				}
				R.id.layer_menu_merge -> {
					// The target is the layer directly below. A layer at index 2 merges into index
					// 1. A negative index is clamped to 0.
					val mergeToLayerIndex = frame.layers.indexOf(layer) - 1
					val mergeToLayer = frame.layers[if (mergeToLayerIndex >= 0) mergeToLayerIndex else 0]
					// Each pair holds a frame and the index of its matching linked layer.
					val frames = ArrayList<Pair<Frame, Int>>()
					if (layer.isLinked) {
						// collect every frame holding the same linked layer on top of a layer with the same name
						for (otherFrame in project.frames) {
							for (otherLayer in otherFrame.layers) {
								val layerIndex = otherFrame.layers.indexOf(otherLayer)
								// A frame matches only if its linked layer has this name and sits
								// directly on a layer named like the merge target. The layerIndex
								// > 0 check keeps layerIndex - 1 in range.
								if (otherLayer.isLinked && otherLayer.name == layer.name && layerIndex > 0 &&
									otherFrame.layers[layerIndex - 1].name == mergeToLayer.name) {
									// The current frame matches too, so the list always contains
									// it for a linked layer.
									frames.add(Pair(otherFrame, layerIndex))
								}
							}
						}
					} else {
						// An unlinked layer only affects this frame, so the list has one entry and
						// a plain merge follows.
						frames.add(Pair(frame, frame.layers.indexOf(layer)))
					}
					// For example, the same linked layer in 3 frames gives 3 pairs and the dialog
					// asks whether to merge all of them.
					if (frames.size > 1) {
						showMergeDialog(frame, layer, frames)
					} else {
						callback?.onLayerMerged(frame, layer)
						((context as EditorActivity).vb.vPaintView).postInvalidate()
					}
					// Returning true marks the menu item as handled.
					true
				}
				else -> false
			}
		}
		menu.show()
	}

	/**
	 * "Yes" merges in every listed frame, the negative button merges only in this frame, and
	 * "cancel" does nothing.
	 */
	private fun showMergeDialog(frame: Frame, layer: FrameLayer, frames: ArrayList<Pair<Frame, Int>>) {
		AlertDialog.Builder(context)
			.setTitle(R.string.dialog_sync_layer_delete_title)
			.setMessage(R.string.dialog_sync_layer_delete_message)
			.setPositiveButton(R.string.yes) { _, _ ->
				callback?.onLayersMerged(frame, layer, frames)
				((context as EditorActivity).vb.vPaintView).postInvalidate()
			}
			.setNegativeButton(R.string.only_this_frame) { _, _ ->
				callback?.onLayerMerged(frame, layer)
				((context as EditorActivity).vb.vPaintView).postInvalidate()
			}
			.setNeutralButton(android.R.string.cancel) { _, _ -> }
			.show()
	}

	/** Shows the current frame's layers with [layer] as the selected one. */
	fun selectLayer(layer: FrameLayer?) {
		// If the project or its current frame is null, the previous frame is kept and listed
		// again.
		project?.currentFrame?.let { frame = it }
		updateList()
	}

	fun refresh() {
		// Rebinds every row without changing which frame is shown.
		adapter?.notifyDataSetChanged()
	}

	fun refreshFrame(layer: FrameLayer) {
		project?.let { project ->
			project.currentFrame?.let { frame ->
				this.frame = frame
				updateList()
			}
		}
	}

	fun updateList() {
		frame?.let { frame ->
			if (adapter == null) {
				adapter = LayerAdapter(frame, this).also {
					// The helper is attached only here, alongside the one-time adapter creation,
					// so repeated updateList calls never stack helpers on the RecyclerView.
					ItemTouchHelper(touchCallback).attachToRecyclerView(binding.recyclerView)
					binding.recyclerView.adapter = it
				}
			} else {
				adapter?.let {
					// Later calls reuse the adapter, hand it the new frame and rebind every row.
					it.setFrame(frame)
					it.notifyDataSetChanged()
				}
			}
		}
	}

	private val touchCallback = object : ItemTouchHelper.Callback() {
		// A value of -1 means no drag is in progress.
		private var fromPosition = -1
		private var toPosition = -1

		override fun onMoved(
			recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
			fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int
		) {
			// Moves the row on screen only; the layer order itself changes through onLayerMoved
			// when the drag ends.
			adapter!!.notifyItemMoved(fromPos, toPos)
		}

		override fun getMovementFlags(
			recyclerView: RecyclerView,
			viewHolder: RecyclerView.ViewHolder): Int {
			// Rows can be dragged vertically only; the swipe flags are 0.
			val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
			return makeMovementFlags(dragFlags, 0)
		}

		override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
			super.onSelectedChanged(viewHolder, actionState)

			// ItemTouchHelper passes null when the selection ends, so only a picked-up row gets
			// highlighted here.
			viewHolder?.let {
				(viewHolder as LayerAdapter.LayerViewHolder).setHighlighted(true)
			}
		}

		override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
			super.clearView(recyclerView, viewHolder)
			val holder = (viewHolder as LayerAdapter.LayerViewHolder)
			val layer: FrameLayer = holder.layer ?: return
			val frame: Frame = frame ?: return
			holder.setHighlighted(false)
			// A long press that never moved leaves both values at -1, so no move is reported.
			if (fromPosition != -1 && toPosition != -1) {
				callback?.onLayerMoved(frame, layer, fromPosition, toPosition)
				((context as EditorActivity).vb.vPaintView).postInvalidate()
				// Reset so the next drag starts recording from scratch.
				fromPosition = -1
				toPosition = -1
			}
		}

		override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
		}

		// A long press on a row starts dragging it.
		override fun isLongPressDragEnabled(): Boolean {
			return true
		}

		override fun isItemViewSwipeEnabled(): Boolean {
			return true
		}

		override fun onMove(
			recyclerView: RecyclerView, source: RecyclerView.ViewHolder,
			target: RecyclerView.ViewHolder
		): Boolean {
			val sourcePosition = source.bindingAdapterPosition
			val targetPosition = target.bindingAdapterPosition
			// fromPosition keeps the start of the whole drag while toPosition follows each step.
			// A drag passing 0→1→2 reports a single move from 0 to 2.
			if (fromPosition == -1) {
				fromPosition = sourcePosition
			}
			toPosition = targetPosition
			// Returning true lets ItemTouchHelper go on to call onMoved for this step.
			return sourcePosition != targetPosition
		}
	}

	/**
	 * Implemented by the host, which applies each change to the project data.
	 */
	interface LayerCallback {
		fun onLayerLinkToggled(layer: FrameLayer)
		fun onLayerVisibilityToggled(frame: Frame, layer: FrameLayer)
		fun onLayerFocused(frame: Frame, layer: FrameLayer)
		fun onLayerDeleted(frame: Frame, layer: FrameLayer)
		fun onLayersMerged(frame: Frame, layer: FrameLayer, frames: ArrayList<Pair<Frame, Int>>)
		fun onLayerDuplicated(frame: Frame, layer: FrameLayer)
		fun onLayerMerged(frame: Frame, layer: FrameLayer)
		/**
		 * synchronized is true when the user chose to add the layer in every frame.
		 */
		fun onLayerInserted(frame: Frame, position: Int, insertPosition: InsertPosition, synchronized: Boolean)
		fun onLayerRenamed(frame: Frame, layer: FrameLayer, newName: String)
		fun onLayerMoved(frame: Frame, layer: FrameLayer, from: Int, to: Int)
	}

	/**
	 * ABOVE and BELOW are relative to the given layer index; ON_TOP is used by the action button
	 * together with position layers.size.
	 */
	enum class InsertPosition {
		ABOVE,
		BELOW,
		ON_TOP
	}
}
