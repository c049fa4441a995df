/*
 * Shows a SplashView while ProjectMigrator runs, then opens the project list. Two paths can end
 * the screen. The migration coroutine opens the list itself only while
 * splashView.isAnimationPlayed is false. onFinished waits while migration runs and does nothing
 * after a failure. A failed migration shows an error dialog instead.
 */
package com.sylador.pixelmotion.activity.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.util.DisplayUtils
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.activity.projectlist.ProjectListActivity
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity(), SplashView.OnFinishedListener {
    private lateinit var splashView: SplashView
    private val migrator = ProjectMigrator()
    private var migrationFailed = false

    /**
     * The activity always finishes; passing false, as after a failed migration, closes the screen
     * without starting the list.
     */
    private fun finishAndOpenList(openList: Boolean = true) {
        if (openList) {
            startActivity(Intent(this, ProjectListActivity::class.java))
        }
        finish()
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
    }

    override fun onBackPressed() {
        // Back does nothing while migration runs; otherwise isAnimationPlayed is reset before the
        // activity closes.
        if (migrator.migrating) return
        splashView.isAnimationPlayed = false
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (!DisplayUtils.isLargeScreen(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        splashView = SplashView(this, null, 0)
        splashView.setListener(this)
        setContentView(splashView)

        // lifecycleScope cancels this coroutine if the activity is destroyed before migration
        // returns.
        lifecycleScope.launch {
            val result = migrator.migrate(this@SplashActivity)
            if (!result.success) {
                migrationFailed = true
                // The dialog cannot be cancelled, so only its OK button, which finishes without
                // opening the list, leaves the screen.
                splashView.isAnimationPlayed = true
                AlertDialog.Builder(this@SplashActivity)
                    .setTitle(getString(R.string.title_error))
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        finishAndOpenList(false)
                    }
                    .setCancelable(false)
                    .show()
            } else if (!splashView.isAnimationPlayed) {
                finishAndOpenList()
            }
        }
    }

    override fun onFinished() {
        // During migration the coroutine, not the animation end, decides when to leave; after a
        // failed one the error dialog does.
        if (migrator.migrating || migrationFailed) return
        finishAndOpenList()
    }
}
