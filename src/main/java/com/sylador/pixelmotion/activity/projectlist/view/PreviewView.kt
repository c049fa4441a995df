/*
 * Shows a read-only preview of one Document: a Project is drawn by the paint view, a Folder is
 * summarised by its name and entry count, and four buttons send their clicks to a
 * ProjectActionListener. Assigning project moves the sync-state listener from the old Project to
 * the new one, then refreshes. Later sync-state changes call refreshViews again, and detaching
 * from the window drops the listener. refreshViews sets the hint, layouts and button states from
 * the current project alone.
 */
package com.sylador.pixelmotion.activity.projectlist.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.databinding.CanvasLayoutBinding
import app.frame.Document
import app.frame.Folder
import app.frame.Project
import app.frame.ProjectGDriveSyncState
import com.sylador.pixelmotion.R

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * RelativeLayout.
     */
    var vb: CanvasLayoutBinding = CanvasLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // In the layout editor the paint view flags are left unset and the buttons get no click
        // handlers.
        if (!isInEditMode) {
            vb.paintView.drawShadow = true
            vb.paintView.inPreviewMode = true
            vb.paintView.isEnabled = false

            // Actions are bound as shown: redoButton edits, undoButton renames, clearButton
            // duplicates and closeButton deletes.
            vb.redoButton.setOnClickListener { onEditClick(it) }
            vb.undoButton.setOnClickListener { onRenameClick(it) }
            vb.clearButton.setOnClickListener { onDuplicateClick(it) }
            vb.closeButton.setOnClickListener { onDeleteClick(it) }
        }
    }

    var listener: ProjectActionListener? = null

    @Suppress("MemberVisibilityCanBePrivate")
    var project: Document? = null
        set(value) {
            // The old Project must stop notifying this view before the field changes, or its
            // updates would keep refreshing the new document's preview.
            if (field is Project) {
                (field!! as Project).syncState?.removeListener(::updateSyncState)
            }
            field = value
            // Null is refreshed too: the preview is cleared and its buttons disabled.
            if (project is Project) {
                (project!! as Project).syncState?.addListener(::updateSyncState, false)
            }
            refreshViews()
        }


    /**
     * The new state is unused; any change just redraws from whatever project is current.
     */
    private fun updateSyncState(state: ProjectGDriveSyncState) {
        refreshViews()
    }

    fun refreshViews() {
        val project = this.project
        // The paint view gets a document only when it is a Project with frames; otherwise the hint
        // is shown.
        if (project is Project && project.frames.isNotEmpty()) {
            vb.hintText.visibility = GONE
            vb.paintView.setProject(project, true)
            vb.paintView.invalidate()
        } else {
            vb.paintView.setProject(null, false)
            vb.hintText.visibility = VISIBLE
        }
        // For a Folder the subtitle holds its name and the title holds its entry count, so 3
        // entries fill the count mask with 3; an empty folder shows the empty-document status
        // instead.
        if (project is Folder) {
            vb.subtitleText.text = project.name
            if (project.entries.isNotEmpty())
                vb.titleText.text = String.format(context.getString(R.string.folder_items_count_mask), project.entries.size)
                else vb.titleText.text = context.getString(R.string.status_empty_document)

        }
        // Buttons are enabled for any non-null document, Folder included.
        vb.redoButton.isEnabled = project != null
        vb.undoButton.isEnabled = project != null
        vb.clearButton.isEnabled = project != null
        vb.closeButton.isEnabled = project != null
        // This replaces the hint visibility set above, so the hint ends up shown only when there
        // is no document, including for a Project without frames.
        vb.hintText.visibility = if (project == null) VISIBLE else GONE

        // Tools appear only for a Project and the canvas layout only for a Folder; any other
        // Document hides both.
        vb.toolsLayout.visibility = if (project is Project) VISIBLE else GONE
        vb.canvasLayout.visibility = if (project is Folder) VISIBLE else GONE
    }

    override fun onDetachedFromWindow() {
        // Removing the listener here keeps the sync state from refreshing a detached view.
        super.onDetachedFromWindow()
        if (project is Project) {
            (project!! as Project).syncState?.removeListener(::updateSyncState)
        }
    }

    /**
     * Every callback receives the current document cast to Project.
     */
    interface ProjectActionListener {
        fun onDelete(project: Project)
        fun onRename(project: Project)
        fun onEdit(project: Project)
        fun onDuplicate(project: Project)
    }

    private fun onEditClick(view: View) {
        // This handler and the three below need project to be a Project at click time; the cast
        // throws for null or a Folder.
        listener?.onEdit(project as Project)
    }

    private fun onRenameClick(view: View) {
        listener?.onRename(project as Project)
    }

    private fun onDuplicateClick(view: View) {
        listener?.onDuplicate(project as Project)
    }

    private fun onDeleteClick(view: View) {
        listener?.onDelete(project as Project)
    }
}
