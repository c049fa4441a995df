/*
 * Binds a frame's layer list to RecyclerView rows, one row per layer in list order. Each holder
 * remembers its bound layer and passes it with every row or button click to the LayerItemListener.
 * The adapter itself never changes layers. setFrame only swaps the frame and does not notify, so
 * rows refresh only when the caller signals a change.
 */
package layers

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.LayerItemBinding
import app.frame.Frame
import app.frame.FrameLayer
import com.sylador.pixelmotion.R

/**
 * The layers of one frame, position = layer index (LayerListView reverses the layout, so the top
 * layer is shown first). A row click focuses the layer; its buttons toggle hidden and linked and
 * open the layer menu.
 */
class LayerAdapter(private var frame: Frame, private val listener: LayerItemListener) :
    RecyclerView.Adapter<LayerAdapter.LayerViewHolder>() {

    interface LayerItemListener {
        fun onLayerClick(layer: FrameLayer)
        fun onLayerLinkToggled(layer: FrameLayer)
        fun onLayerVisibilityToggled(layer: FrameLayer)
        fun onLayerMenuRequested(layer: FrameLayer, anchorView: View)
    }

    fun setFrame(frame: Frame) {
        this.frame = frame
    }

    override fun getItemCount(): Int = frame.layers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder =
        LayerViewHolder(LayerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
        // The adapter position is used directly as the layer index.
        holder.bind(frame.layers[position])
    }

    inner class LayerViewHolder(private val binding: LayerItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var layer: FrameLayer? = null
            private set

        init {
            // layer stays null until the first bind, and clicks before then are ignored.
            binding.root.setOnClickListener { layer?.let { listener.onLayerClick(it) } }
            // hidden on / off
            binding.moveUpButton.setOnClickListener { layer?.let { listener.onLayerVisibilityToggled(it) } }
            // linked across frames on / off
            binding.moveDownButton.setOnClickListener { layer?.let { listener.onLayerLinkToggled(it) } }
            // Opens the layer menu anchored at the tapped button itself.
            binding.deleteButton.setOnClickListener { v -> layer?.let { listener.onLayerMenuRequested(it, v) } }
        }

        fun bind(layer: FrameLayer) {
            this.layer = layer
            binding.nameText.text = layer.name
            binding.bufferView.layer = layer
            binding.bufferView.invalidate()
            // The icon reflects the hidden flag, and a layer that is not linked has its link
            // button dimmed to 30 percent.
            binding.moveUpButton.setImageResource(if (layer.isHidden) R.drawable.ic_layer_hidden else R.drawable.ic_layer_shown)
            binding.moveDownButton.alpha = if (layer.isLinked) 1f else 0.3f
            // Resets the background, because a recycled row may still carry the drag highlight or
            // an old selection.
            setHighlighted(false)
        }

        /** True while the row is dragged; false restores the selected or normal background. */
        fun setHighlighted(highlighted: Boolean) {
            binding.root.setBackgroundColor(
                when {
                    highlighted -> Color.DKGRAY
                    // Compares against the frame's selected layer at the time of the call, so a
                    // change of selection shows only after the row is redrawn.
                    layer != null && layer == frame.selectedLayer -> SELECTED_COLOR
                    else -> Color.TRANSPARENT
                }
            )
        }
    }

    companion object {
        private val SELECTED_COLOR = Color.rgb(0x2e, 0x5e, 0x8e)
    }
}
