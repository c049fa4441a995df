/*
 * Prepares a selected document for preview: for a Project it loads each layer bitmap, then puts
 * the document in the preview view, animates only multi-frame projects, and refreshes the list.
 */
package com.sylador.pixelmotion.activity.projectlist

import com.sylador.pixelmotion.R
import app.frame.Document
import app.frame.Frame
import app.frame.FrameLayer
import app.frame.Project
import app.util.ToastHelper

internal class ProjectSelectionCoroutine(document: Document?, activity: ProjectListActivity) {
    private val document: Document?
    private val activity: ProjectListActivity
    suspend operator fun invoke() {
        // A null or non-Project document skips loading but is still assigned to the preview below.
        if (document is Project) {
            try {
                for (frame: Frame in document.frames) {
                    for (layer: FrameLayer in frame.layers) {
                        layer.loadBitmap()
                    }
                }
            } catch (oom: OutOfMemoryError) {
                ToastHelper.showToast(activity, R.string.project_opening_error_out_of_memory)
            }
        }
        // Stopping first keeps the old document from animating after the swap, so a one-frame
        // project stays still and a two-frame one animates.
        bindingOf(activity).previewView.vb.paintView.stopAnimation()
        bindingOf(activity).previewView.project = document
        if (document is Project) {
            if (document.frames.size > 1) {
                bindingOf(activity).previewView.vb.paintView.startAnimation()
            }
        }
        adapterOf(activity).notifyDataSetChanged()
    }

    init {
        this.document = document
        this.activity = activity
    }
}
