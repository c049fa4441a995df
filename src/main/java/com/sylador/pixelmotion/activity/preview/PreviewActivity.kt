/*
 * Displays a stored project: onCreate looks it up by the GUID passed in the intent extra under
 * projectDataKey, and if none is found it records an exception, shows a toast and finishes.
 * Otherwise it binds the project to a PaintView in preview mode. A lifecycle-scoped coroutine
 * loads every layer bitmap, then starts the animation or redraws. Two optional buttons switch the
 * view between one-finger zoom, one-finger translate and the main touch mode, and at most one of
 * them stays checked.
 */
package com.sylador.pixelmotion.activity.preview

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.singleton.ProjectStorage
import com.sylador.pixelmotion.view.TintableImageButton
import com.sylador.pixelmotion.view.paintview.PaintView
import app.databinding.PaintToolsBinding
import kotlinx.coroutines.launch
import app.di.ServiceLocator
import app.frame.Project
import app.util.ActivityTransitions

class PreviewActivity : AppCompatActivity() {
    private val projectStorage: ProjectStorage =
        ServiceLocator.get(ProjectStorage::class, this)

    private lateinit var vb: PaintToolsBinding
    private lateinit var project: Project

    companion object {
        val projectDataKey = "PROJECT_DATA_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The !! throws if the extra is absent, so callers must always supply projectDataKey; an
        // unknown GUID instead yields null and takes the branch below.
        val project = projectStorage.findProjectByGuid(intent.getStringExtra(projectDataKey)!!)
        if (project == null) {
            FirebaseCrashlytics.getInstance().recordException(Exception("Project not found or corrupted"))
            Toast.makeText(this, getString(R.string.project_not_found_or_corrupted), Toast.LENGTH_SHORT).show()
            finish()
            // Returning here keeps the lateinit vb and project unset, so nothing below may run
            // after finish().
            return
        }
        this.project = project
        vb = PaintToolsBinding.inflate(layoutInflater)
        ActivityTransitions.setTransitionNames(vb.paintView)
        vb.paintView.setProject(project, true)
        vb.paintView.inPreviewMode = true
        // Both buttons stay in their layout state unless this app config flag is set.
        if (PMApp.getInstance().config.isShowOneFingerZoomMoveButtons) {
            vb.translateButton.visibility = View.VISIBLE
            vb.zoomButton.visibility = View.VISIBLE
        }
        setContentView(vb.root)
        vb.translateButton.setOnClickListener { onTranslateClick(it) }
        vb.zoomButton.setOnClickListener { onZoomClick(it) }

        // Load every layer's bitmap first, then start playback (only for multi-frame projects)
        lifecycleScope.launch {
            project.frames.forEach {
                it.layers.forEach { layer -> layer.loadBitmap() }
            }
            // Runs only after every layer's loadBitmap() call has returned, so playback never
            // starts on unloaded layers; a single frame is just shown.
            if (project.frames.size > 1) {
                vb.paintView.startAnimation()
            } else {
                vb.paintView.invalidate()
            }
        }
    }

    override fun onDestroy() {
        // Passes the same activity that was handed to ServiceLocator.get for projectStorage,
        // before the superclass teardown.
        ServiceLocator.release(this)
        super.onDestroy()
    }
    private fun onZoomClick(view: View) {
        val imageButton = view as TintableImageButton
        // Toggles this button and clears the translate button, so with translate checked one tap
        // gives ONE_FINGER_ZOOM and a second tap returns to MAIN.
        imageButton.isChecked = !imageButton.isChecked
        if (vb.translateButton.isChecked)
            vb.translateButton.isChecked = false
        vb.paintView.touchMode =
            if (imageButton.isChecked)
                PaintView.TouchMode.ONE_FINGER_ZOOM
            else
                PaintView.TouchMode.MAIN
    }

    private fun onTranslateClick(view: View) {
        val imageButton = view as TintableImageButton
        // Mirrors onZoomClick: checking translate unchecks zoom and selects ONE_FINGER_TRANSLATE.
        imageButton.isChecked = !imageButton.isChecked
        if (vb.zoomButton.isChecked)
            vb.zoomButton.isChecked = false
        vb.paintView.touchMode =
            if (imageButton.isChecked)
                PaintView.TouchMode.ONE_FINGER_TRANSLATE
            else
                PaintView.TouchMode.MAIN
    }
}
