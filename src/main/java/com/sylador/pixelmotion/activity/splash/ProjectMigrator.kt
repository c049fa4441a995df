package com.sylador.pixelmotion.activity.splash

import android.content.Context
import app.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class ProjectMigrator {
    /**
     * Set and cleared on the caller's thread (the UI thread), and read from UI callbacks.
     */
    @Volatile var migrating = false

    suspend fun migrate(context: Context): MigrationResult {
        migrating = true
        try {
        return withContext(Dispatchers.IO) {
            try {
                ensureProjectsDir(context)
                moveExternalProjects(context)
                MigrationResult(true, "Success")
            } catch (e: Exception) {
                // Any exception becomes a failed result; a null message falls back to a fixed
                // text.
                MigrationResult(false, e.message ?: "Unknown error")
            }
        }
        } finally {
            // Cleared in finally, back on the caller's thread, so a failed migration also releases
            // back and onFinished, and no UI callback sees it cleared before the caller resumes.
            migrating = false
        }
    }

    private fun ensureProjectsDir(context: Context) {
        val dir = File(context.filesDir, "projects")
        if (!dir.exists()) dir.mkdirs()
    }

    private fun moveExternalProjects(context: Context) {
        val externalFiles = context.getExternalFilesDir(null)?.absolutePath + "/projects"
        val internalFiles = context.filesDir.absolutePath + "/projects"
        val externalDir = File(externalFiles)
        if (externalDir.exists()) {
            val internalDir = File(internalFiles)
            if (!internalDir.exists()) internalDir.mkdirs()
            // mkdirs can fail: then the projects stay where they are and the migration fails.
            if (!internalDir.isDirectory) throw IOException("Cannot create $internalFiles")
            if (!FileUtils.moveDirectory(externalDir, internalDir)) throw IOException("Cannot move $externalFiles")
            externalDir.deleteRecursively()
        }
    }

    data class MigrationResult(val success: Boolean, val message: String)
}
