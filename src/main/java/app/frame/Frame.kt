/*
 * Frame holds one animation frame as an ordered list of layers, plus a selected index and a delay.
 * Drawing walks the list in order, so later layers paint over earlier ones. Hidden layers are
 * skipped, and a layer with no work bitmap is loaded with a blocking call. Loading from JSON,
 * resizing the list and syncing with another frame keep the selection inside the list or at -1.
 * JSON output and zip writing walk the same list, so layer order is kept.
 */
package app.frame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import androidx.annotation.ColorInt
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class Frame(val project: Project) {
    val layers = arrayListOf<FrameLayer>()
    /**
     * -1 means nothing is selected, and selectedLayer returns null for any index outside the list.
     */
    var selectedIndex = -1
    var delay = 0

    val selectedLayer: FrameLayer?
        get() {
            return if (selectedIndex in 0..layers.size - 1) {
                layers[selectedIndex]
            } else null
        }

    /**
     * The selection is matched by layer name; if several layers share the name, the last one wins,
     * and if none matches, the index stays as it was.
     */
    fun syncSelectionWith(otherFrame: Frame?): FrameLayer? {
        val otherSelectedLayer = otherFrame?.selectedLayer
        if (otherSelectedLayer != null) {
            for (i in 0 until layers.size) {
                if (layers[i].name == otherSelectedLayer.name) {
                    selectedIndex = i
                }
            }
        } else if (selectedIndex == -1 && layers.isNotEmpty()) {
            selectedIndex = 0
        }
        return if (selectedIndex in 0 until layers.size) {
            layers[selectedIndex]
        } else null
    }

    /**
     * The first free number wins: with names prefix1 and prefix2 taken, this returns prefix3.
     */
    fun nextLayerName(): String {
        val prefix = PMApp.getInstance().getString(R.string.layer_name_template)
        var i = 0
        while (true) {
            val newName = "$prefix${++i}"
            if (!layers.any { it.name == newName })
                return newName
        }
    }

    fun makeDuplicateName(duplicateLayer: FrameLayer): String {
        // layer of this frame => add suffix '(copy)', extending it until the name is free
        if (layers.any { it == duplicateLayer }) {
            var copyName = duplicateLayer.name + " (" + PMApp.getInstance().getString(R.string.copy) + ")"
            while(layers.any { it.name == copyName }) {
                // Each clash adds one more closing parenthesis to the end of the name.
                copyName += ")"
            }
            return copyName
        }

        // layer from elsewhere => keep its name, add suffix '#num' if taken
        var suffix = 2
        var duplicateName = duplicateLayer.name
        // If "A" and "A #2" exist, the loop ends on "A #3".
        while (layers.any { it.name == duplicateName }) {
            duplicateName = duplicateLayer.name + " #" + suffix
            suffix++
        }
        return duplicateName
    }

    fun drawBitmapsFit(canvas: Canvas, @ColorInt bgColor: Int = Color.BLACK) {
        // SRC replaces every pixel with the colour, so the letterbox areas show it.
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC)
        val dst = RectF()
        for (l in layers) {
            if (l.isHidden)
                continue
            val bmp = l.workBitmap ?: runBlocking { l.loadBitmap() }
            if (bmp == null) {
                continue
            }
            // The aspect ratios decide which side fills the canvas; the other side is centred.
            val bmpSrcAR = bmp.width.toFloat() / bmp.height
            val dstAR = canvas.width.toFloat() / canvas.height
            if (bmpSrcAR > dstAR) {
                // The bitmap spans the full width. For a 100x100 canvas and a 200x100 bitmap, the
                // height is 100*100/200 = 50, so it fills 25..75. Integer division truncates
                // before the float centring.
                val scaledW = canvas.width * bmp.height/ bmp.width
                dst.set(0f , (canvas.height - scaledW) / 2f, canvas.width.toFloat(), (canvas.height - scaledW) / 2f + scaledW)
            } else {
                // The bitmap spans the full height, and the width is
                // canvas.height*bmp.width/bmp.height, centred horizontally.
                val scaledH = canvas.height * bmp.width / bmp.height
                dst.set((canvas.width - scaledH) / 2f, 0f, (canvas.width - scaledH) / 2f + scaledH, canvas.height.toFloat())
            }

            canvas.drawBitmap(bmp, null, dst, null)
        }
    }

    fun drawLayers(canvas: Canvas,
                   paint: Paint? = null,
                   dst: RectF? = null,
                   @ColorInt bgColor: Int = Color.TRANSPARENT) {
        // With CLEAR, bgColor has no effect on the result and the canvas becomes fully
        // transparent.
        canvas.drawColor(bgColor, PorterDuff.Mode.CLEAR)

        // With no dst, layers stretch to the whole canvas only when its size differs from the
        // project size; otherwise they draw at the origin unscaled.
        val dstRect = if (dst == null && (canvas.width != project.width || canvas.height != project.height)) {
            RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        } else dst

        for (l in layers) {
            if (l.isHidden)
                continue
            val bitmap = l.workBitmap ?: runBlocking { l.loadBitmap() }
            if (bitmap != null) {
                if (dstRect != null) {
                    canvas.drawBitmap(bitmap, null, dstRect, paint)
                } else {

                    canvas.drawBitmap(bitmap, 0f, 0f, paint)
                }
            }
        }
    }

    fun releaseLayers() {
        for (l in layers) {
            l.deleteFiles()
        }
    }

    suspend fun forEachLayerSuspend() {
        for (l in layers) {
            l.saveToFile()
        }
    }

    fun readJson(json: JSONObject) {
        // A missing delay reads as 0, matching toJson, which leaves out a zero delay.
        delay = json.optInt("delay", 0)
        if (json.has("layers")) {
            val layersJ = json.getJSONArray("layers")
            val len = layersJ.length()
            // Layers are added to whatever the list already holds.
            for (i in 0..len - 1) {
                val layerJ = layersJ.getJSONObject(i)
                val l = FrameLayer.fromJson(project, this, layerJ)
                // Entries that fromJson rejects are dropped, so indices can shift against the JSON
                // array.
                if (l != null)
                    layers.add(l)
            }
        }

        if (layers.isNotEmpty()) {
            selectedIndex = 0
        }
    }


    fun toJson(): JSONObject {
        val json = JSONObject()
        if (delay != 0) json.put("delay", delay)
        val arr = JSONArray()
        for (l in layers) {
            arr.put(l.toJson())
        }
        json.put("layers", arr)
        return json
    }

    /** Adds blank layers (named by nextLayerName) or removes layers from the top until there are [count]. */
    fun setBitmapCount(count: Int) {
        while (layers.size < count) {
            layers.add(project.createLayer(this))
        }
        while (layers.size > count) {
            // Removed layers are cleared as they leave the list.
            layers.removeAt(layers.size - 1).clear()
        }
        // This keeps the selection in range; with count 0 it becomes -1.
        if (selectedIndex >= layers.size) selectedIndex = layers.size - 1
    }

    companion object

    /**
     * Entries are written in list order.
     */
    fun writeToZip(out: ZipOutputStream) {
        for (l in layers) {
            l.writeEntry(out)
        }
    }
}
