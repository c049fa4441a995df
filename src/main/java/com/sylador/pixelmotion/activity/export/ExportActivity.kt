/*
 * Runs the export screen for one project. It shows the project in a preview PaintView and lets the
 * user pick a format and either a scale factor or a video height. On Export it writes the file off
 * the main thread, registers it with the media scanner, and offers it through a share chooser.
 * Background jobs chain through pendingWork, so an export always starts after the bitmap loading
 * and frame selection queued before it. Every coroutine here runs in a MainScope that onDestroy
 * cancels.
 */
package com.sylador.pixelmotion.activity.export

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.databinding.SegmentedPanelBinding
import app.frame.Project
import app.util.DisplayUtils
import app.util.ToastHelper
import app.viewmodel.ProjectViewModel
import com.fedir.segmentedbutton.SegmentedButton
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.view.paintview.PaintView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ExportActivity : AppCompatActivity(), CoroutineScope {

    companion object {
    }

    private val scope = MainScope()
    private lateinit var vb: SegmentedPanelBinding
    private lateinit var viewModel: ProjectViewModel
    // The last of the loading and page-selection jobs, each one waiting for the one before; the
    // export waits for it.
    private var pendingWork: Job? = null

    /**
     * The CoroutineScope context is taken from the MainScope, so each bare launch in this class
     * starts on the main thread and is cancelled together with the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only screens that DisplayUtils does not class as large are locked to sensor portrait.
        if (!DisplayUtils.isLargeScreen(this))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        vb = SegmentedPanelBinding.inflate(layoutInflater)
        setContentView(vb.root)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.export_)

        viewModel = ViewModelProvider(this).get(ProjectViewModel::class.java)
        viewModel.loadProject(intent.getStringExtra("PROJECT_KEY")!!)
        // With no PROJECT_FRAME_KEY extra, the page defaults to 0, the first frame.
        viewModel.page = intent.getIntExtra("PROJECT_FRAME_KEY", 0)
        vb.vPaintView.setProject(viewModel.project, true)
        vb.vPaintView.inPreviewMode = true
        vb.vPaintView.touchMode = PaintView.TouchMode.ONE_FINGER_TRANSLATE

        // Every layer bitmap of every frame is loaded off the main thread; the export waits for it.
        if (viewModel.hasMultiplePages()) {
            pendingWork = launch {
                viewModel.project!!.frames.forEach { f ->
                    f.layers.forEach { l ->
                        l.loadBitmap()
                    }
                }
            }
        } else {
            // A single-page project only offers the default PNG. The format row is hidden and the
            // scale row is re-anchored directly above the export button, so no empty gap is left.
            vb.formatButtons.visibility = View.GONE
            (vb.scaleButtons.layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.ABOVE)
                addRule(RelativeLayout.ABOVE, vb.exportButton.id)
            }
        }

        // The segments that Export uses untapped (PNG, 1x, 240p) are shown checked from the start.
        vb.formatButtons.checkedId = R.id.btnModePng
        vb.scaleButtons.checkedId = R.id.btn1x
        vb.videoHeightButtons.checkedId = R.id.btnModeP240

        vb.exportButton.setOnClickListener {
            onExportClick(it)
        }

        // Picking a scale zooms the preview to match, so the user sees roughly the output size
        // before exporting.
        vb.scaleButtons.setCheckedChangeListener { button, checkedId, isChecked ->
            onScaleChecked(
                button,
                checkedId,
                isChecked
            )
        }
        vb.formatButtons.setCheckedChangeListener { button, checkedId, isChecked ->
            onModeChecked(
                button,
                checkedId,
                isChecked
            )
        }
    }

    /**
     * Shows the progress overlay and pauses any running animation, then waits for pendingWork and
     * runs the export on the IO dispatcher. Afterwards it restores the UI and either shares the
     * file or shows an error toast.
     */
    private fun exportFile(format: Project.ExportFormat, size: Int) = launch(Dispatchers.Main) {
        val project = viewModel.project ?: return@launch

        vb.progressOverlay.visibility = View.VISIBLE
        val inAnim = vb.vPaintView.inAnimation
        if (inAnim)
            vb.vPaintView.stopAnimation()

        // Waiting here means every layer bitmap is loaded, or the PNG frame is selected, before
        // the project is read for export.
        pendingWork?.join()
        val file = async(Dispatchers.IO) {
            val file: File?
            try {
                file = project.exportFile(applicationContext, format, size)
            } catch (e: OutOfMemoryError) {
                // An OutOfMemoryError during export yields null instead of crashing, and it ends
                // up in the error toast below.
                return@async null
            }
            if (file != null && format != Project.ExportFormat.ZIP) {
                suspendCoroutine<Unit> { cont ->
                    MediaScannerConnection.scanFile(
                        applicationContext, arrayOf(file.absolutePath),
                        arrayOf(
                            if (format == Project.ExportFormat.MP4) "video/mp4" else "image/*"
                        )
                    ) { path, uri ->
                        cont.resume(Unit)
                    }
                }
            }
            file
        }.await()

        vb.progressOverlay.visibility = View.GONE
        if (inAnim)
            vb.vPaintView.startAnimation()

        // A null result, from running out of memory or from exportFile itself, and a file that no
        // longer exists both lead to the same error toast.
        if (file != null && file.exists()) {
            shareFile(file, format)
        } else {
            Toast.makeText(this@ExportActivity, R.string.error_while_exporting, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun onExportClick(view: View) {
        // Export is refused unless external storage reports MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            ToastHelper.showToast(this, R.string.is_not_mounted)
            return
        }
        // Any unrecognised checked id falls back to PNG, matching the single-page case where the
        // format row is hidden.
        val format: Project.ExportFormat = when (vb.formatButtons.checkedId) {
            R.id.btnModeApng -> Project.ExportFormat.APNG
            R.id.btnModeGif -> Project.ExportFormat.GIF
            R.id.btnModeMp4 -> Project.ExportFormat.MP4
            R.id.btnModeZip -> Project.ExportFormat.ZIP
            else -> Project.ExportFormat.PNG
        }
        var size = 1
        // For MP4, size holds the value picked on videoHeightButtons (240, 360, 480 or 720, default
        // 240). For other formats it is a scale factor from scaleButtons (1 to 16, default 1).
        if (format != Project.ExportFormat.MP4) {
            // This when has no else branch, so an unrecognised id keeps size at its initial value
            // of 1.
            when (vb.scaleButtons.checkedId) {
                R.id.btn1x -> size = 1
                R.id.btn2x -> size = 2
                R.id.btn3x -> size = 3
                R.id.btn4x -> size = 4
                R.id.btn8x -> size = 8
                R.id.btn16x -> size = 16
            }
        } else {
            size = when (vb.videoHeightButtons.checkedId) {
                R.id.btnModeP240 -> 240
                R.id.btnModeP360 -> 360
                R.id.btnModeP480 -> 480
                R.id.btnModeP720 -> 720
                else -> 240
            }
        }
        exportFile(format, size)
    }

    private fun onScaleChecked(button: SegmentedButton, checkedId: Int, isChecked: Boolean) {
        // The view is reset first, so each zoomAt applies to the reset state and not on top of an
        // earlier zoom or pan.
        vb.vPaintView.resetView()
        when (checkedId) {
            R.id.btn1x -> vb.vPaintView.zoomAt(1f)
            R.id.btn2x -> vb.vPaintView.zoomAt(2f)
            R.id.btn3x -> vb.vPaintView.zoomAt(3f)
            R.id.btn4x -> vb.vPaintView.zoomAt(4f)
            R.id.btn8x -> vb.vPaintView.zoomAt(8f)
            R.id.btn16x -> vb.vPaintView.zoomAt(16f)
        }
    }

    private fun onModeChecked(button: SegmentedButton, checkedId: Int, isChecked: Boolean) {
        // The segment being unchecked is told first; only the newly checked one sets the mode.
        if (!isChecked) return
        // PNG exports a single frame, so the animation is stopped. A job is then queued after the
        // previous pendingWork that selects the frame at viewModel.page and rebinds the project to
        // the preview. The second setProject argument is true only when the view holds no project
        // yet.
        if (checkedId == R.id.btnModePng) {
            vb.vPaintView.stopAnimation()
            val previous = pendingWork
            // Storing this job in pendingWork makes a following export join it, and the export
            // therefore captures the selected frame.
            pendingWork = launch {
                previous?.join()
                viewModel.project!!.selectFrame(viewModel.project!!.frames[viewModel.page], false, false)
                vb.vPaintView.setProject(
                    viewModel.project,
                    vb.vPaintView.project == null
                )
            }
        } else {
            // Animated formats (APNG, GIF, MP4, ZIP) play the frames in the preview.
            vb.vPaintView.startAnimation()
        }
        // MP4 swaps the scale selector for videoHeightButtons; both stay in the layout as INVISIBLE
        // rather than GONE.
        vb.scaleButtons.visibility =
            if (checkedId == R.id.btnModeMp4) View.INVISIBLE else View.VISIBLE
        vb.videoHeightButtons.visibility =
            if (checkedId == R.id.btnModeMp4) View.VISIBLE else View.INVISIBLE
    }

    private fun shareFile(
        file: File,
        type: Project.ExportFormat
    ) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        val authority = applicationContext.packageName + ".provider"
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(this@ExportActivity, authority, file)
        )
        // This when is exhaustive over ExportFormat, so adding a format fails to compile until it
        // gets a MIME type here.
        shareIntent.type = when (type) {
            Project.ExportFormat.PNG -> "image/png"
            Project.ExportFormat.APNG -> "image/apng"
            Project.ExportFormat.GIF -> "image/gif"
            Project.ExportFormat.MP4 -> "video/mp4"
            Project.ExportFormat.ZIP -> "application/zip"
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image_)))
    }

    override fun onDestroy() {
        // Cancelling the scope stops the bitmap loading, the frame selection and any export
        // coroutine still in flight when the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar Up arrow enabled in onCreate simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
