/*
 * Shows a resize dialog whose CanvasSizingView preview gets every change from the two size fields
 * and the two check boxes, and also tracks where the old picture is dragged. onCreate fills the
 * fields from the project's size before it adds the text watcher, so that initial fill does not
 * trigger a preview update. onOk checks the typed size, dismisses the dialog and then calls the
 * listener once. It reads the drag offset back from the preview only when not scaling.
 */
package resize

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import app.databinding.CanvasSizingBinding
import app.frame.Project
import app.util.MemoryBudget
import com.sylador.pixelmotion.R

/**
 * Asks for the new canvas size. With "scale" the picture is stretched to it (smoothly when the
 * filter box is checked); otherwise the old picture keeps its size and is placed by dragging it in
 * the preview. OK hands (width, height, scaleContent, filter, anchorX, anchorY) to [listener],
 * where anchorX/anchorY are the old picture's offset in the new canvas.
 */
class ResizeDialog(
    context: Context,
    private val project: Project,
    private val listener: (Int, Int, Boolean, Boolean, Int, Int) -> Unit
) : Dialog(context) {

    val vb: CanvasSizingBinding = CanvasSizingBinding.inflate(layoutInflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(vb.root)
        vb.canvasSizingView.setProject(project)
        vb.widthEditText.setText(project.width.toString())
        vb.heightEditText.setText(project.height.toString())
        // widthCheckBox is the scale choice and heightCheckBox the filter choice; filtering only
        // matters when scaling, so the filter box starts disabled while it shows the view's
        // current bilinearFilter value.
        vb.widthCheckBox.isChecked = false
        vb.heightCheckBox.isChecked = vb.canvasSizingView.bilinearFilter
        vb.heightCheckBox.isEnabled = false
        vb.widthCheckBox.setOnCheckedChangeListener { _, checked ->
            vb.canvasSizingView.setScaleContent(checked)
            vb.heightCheckBox.isEnabled = checked
        }
        vb.heightCheckBox.setOnCheckedChangeListener { _, checked -> vb.canvasSizingView.setBilinearFilter(checked) }
        val sizeWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // One watcher serves both fields and reads both each time; if either is empty or
                // not a number, or a side is zero or negative, the preview keeps its last size,
                // e.g. clearing the width to retype it leaves the preview unchanged.
                val w = vb.widthEditText.text.toString().toIntOrNull() ?: return
                val h = vb.heightEditText.text.toString().toIntOrNull() ?: return
                if (w > 0 && h > 0) vb.canvasSizingView.setContentSize(w, h)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        vb.widthEditText.addTextChangedListener(sizeWatcher)
        vb.heightEditText.addTextChangedListener(sizeWatcher)
        vb.cancelButton.setOnClickListener { dismiss() }
        vb.okButton.setOnClickListener { onOk() }
    }

    private fun onOk() {
        val widthText = vb.widthEditText.text.toString()
        val heightText = vb.heightEditText.text.toString()
        // The same checks as the new-project dialog: both sizes given, not zero, within the limit.
        if (widthText.isEmpty() || heightText.isEmpty()) {
            Toast.makeText(context, R.string.new_gif_config_dlg_wrong_frame_size2_toast, Toast.LENGTH_SHORT).show()
            return
        }
        // Parsing as Long lets a huge number such as 99999999999 still reach the limit check and
        // its toast; text that is no number at all returns with no toast.
        val width = widthText.toLongOrNull() ?: return
        val height = heightText.toLongOrNull() ?: return
        if (width == 0L || height == 0L) {
            Toast.makeText(context, R.string.new_gif_config_dlg_wrong_frame_size3_toast, Toast.LENGTH_SHORT).show()
            return
        }
        // Each side is checked against the MemoryBudget limit on its own, and the limit is filled
        // into the message; with a limit of 2048, 2048 by 10 passes while 2049 by 10 is refused.
        val max = MemoryBudget.calculateCacheSize(context)
        if (width > max || height > max) {
            Toast.makeText(context, context.getString(R.string.new_gif_config_dlg_wrong_frame_size_toast, max), Toast.LENGTH_SHORT).show()
            return
        }
        // Filtering is reported only together with scaling, and the offsets are 0 when scaling
        // because the stretched picture fills the canvas; the preview's offsets are read only when
        // the picture keeps its size.
        val scale = vb.widthCheckBox.isChecked
        dismiss()
        listener(
            width.toInt(), height.toInt(), scale, scale && vb.heightCheckBox.isChecked,
            if (scale) 0 else vb.canvasSizingView.contentOffsetX,
            if (scale) 0 else vb.canvasSizingView.contentOffsetY
        )
    }
}
