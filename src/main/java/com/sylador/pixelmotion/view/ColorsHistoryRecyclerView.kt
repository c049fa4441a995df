/*
 * Shows a horizontal strip of the project's recently used colors and reports a tapped color to
 * listener. While attached, it subscribes to the project's color-history observable and redraws
 * all items when that history changes. The adapter always has at least 128 slots and fills slots
 * past the history's end with a placeholder color. The project setter and the attach and detach
 * callbacks share the same listener, so only one subscription is active at a time.
 */
package com.sylador.pixelmotion.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.frame.Project
import app.util.DisplayUtils
import tooltip.ColorView
import kotlin.math.max

class ColorsHistoryRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    var project: Project? = null
        set(project) {
            // Drops the old project's subscription; while detached, onAttachedToWindow subscribes.
            field?.colorHistoryObservable?.unsubscribe(projectListener)
            field = project
            if (project != null) {
                adapter = HistoryAdapter(project)
                // Subscribes here only when already attached, because onAttachedToWindow
                // subscribes otherwise and a second subscription would duplicate updates. A null
                // project keeps the current adapter.
                if (isAttachedToWindow) project.colorHistoryObservable.subscribe(projectListener, false)
            }
        }
    /**
     * Rebinds every slot, since a history change can shift every position.
     */
    private val projectListener: () -> Unit = {
        adapter?.notifyDataSetChanged()
    }
    var listener: ColorSelectionListener? = null

    init {
        setHasFixedSize(true)
        setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        // Only the first item gets left spacing, and every item gets right spacing, so neighbours
        // are one spacing apart rather than two.
        val spacing = DisplayUtils.dpToPx(context, 2)
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.left = spacing
                outRect.top = spacing
                outRect.right = spacing
                outRect.bottom = spacing
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        project?.colorHistoryObservable?.subscribe(projectListener, false)
    }

    /**
     * Unsubscribes before super so no change arrives while the view is leaving the window.
     */
    override fun onDetachedFromWindow() {
        project?.colorHistoryObservable?.unsubscribe(projectListener)
        super.onDetachedFromWindow()
    }

    inner class HistoryAdapter(private val project: Project) : RecyclerView.Adapter<ColorHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
            val view = object : ColorView(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    //force square shape view
                    super.onMeasure(heightMeasureSpec, heightMeasureSpec)
                }
            }
            // Reports the color currently bound to this recycled view, so placeholder slots report
            // their placeholder color too.
            view.setOnClickListener {
                listener?.onColorSelected(view.getColor())
            }
            return ColorHolder(view)
        }

        override fun onBindViewHolder(holder: ColorHolder, position: Int) {
            // Positions past the history show a placeholder: transparent on API 29 and above,
            // black below.
            val color = if (position < project.colorHistory.size) {
                project.colorHistory[position]
            } else if (Build.VERSION.SDK_INT >= 29) {
                Color.TRANSPARENT
            } else {
                Color.BLACK
            }
            holder.bindColor(color)
        }

        /**
         * With 5 colors in history this returns 128, of which 123 are placeholders; with 200
         * colors it returns 200.
         */
        override fun getItemCount(): Int {
            // always show at least 128 slots
            return max(project.colorHistory.size, 128)
        }
    }

    inner class ColorHolder(itemView: ColorView) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast holds because onCreateViewHolder only creates ColorView items.
         */
        fun bindColor(color: Int) {
            (itemView as ColorView).setColor(color)
        }
    }

    interface ColorSelectionListener {
        fun onColorSelected(color: Int)
    }
}
