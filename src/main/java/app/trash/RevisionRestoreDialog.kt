/*
 * Shows a project's Google Drive revision history and lets the user save an older revision as a
 * separate project. The Launcher fetches the revision list behind a non-cancelable progress
 * dialog, then builds and shows the dialog. Tapping an entry closes the dialog and opens a name
 * prompt, prefilled with the project name and the revision's time. Confirming launches a coroutine
 * in the given scope, which downloads that revision's content on the IO dispatcher and hands the
 * stream to ProjectStorage. Toasts on the main thread report failure or success.
 */
package app.trash

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.icu.text.DateFormat
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import app.frame.Project
import app.util.GoogleDriveAuth
import com.google.api.services.drive.model.Revision
import com.google.api.services.drive.model.RevisionList
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.singleton.ProjectStorage
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lists the Google Drive revisions of a project, newest first, and saves a chosen one as a new project
class RevisionRestoreDialog(
    context: Context,
    val project: Project,
    private val revisions: RevisionList,
    private val prjs: ProjectStorage,
    private val scope: CoroutineScope
) : AlertDialog(context) {
    companion object Launcher {
        private val TAG = RevisionRestoreDialog::class.java.simpleName

        /**
         * Returns null and shows no list when getDriveService or listRevisions yields null. The
         * project must have a gdriveFileId, because the !! throws otherwise.
         */
        suspend fun showRevisions(
            context: Context,
            project: Project,
            prjs: ProjectStorage,
            scope: CoroutineScope
        ): RevisionRestoreDialog? {
            val googleApiClient = GoogleDriveAuth.getDriveService(context) ?: return null
            val pd = ProgressDialog(context)
            pd.setMessage(context.getString(R.string.swf_loading))
            pd.setCancelable(false)
            pd.show()

            val fileId = project.gdriveFileId!!
            // A null listing ends the launch, and the run block dismisses the progress dialog
            // first so it is not left on screen.
            val revisions: RevisionList = GoogleDriveAuth.listRevisions(googleApiClient, fileId) ?: run {
                pd.dismiss()
                return null
            }

            pd.dismiss()

            val dialog = RevisionRestoreDialog(context, project, revisions, prjs, scope)
            dialog.show()
            return dialog
        }
    }

    init {
        setTitle(context.getString(R.string.strClickToRestoreOrSaveAs))
        setCancelable(true)
        val lv = ListView(context)

        val df = DateFormat.getDateTimeInstance()
        // Entries are shown in reverse API order. Index 0, which is the last revision in the API
        // list, gets a trailing star as the current version.
        val timeStamps: List<String> = revisions.revisions.reversed().mapIndexed { index, revision ->
            df.format(revision.modifiedTime.value) + " " + (if (index == 0) "*" else "")
        }
        lv.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, timeStamps)
        // Position counts in the same reversed order as timeStamps, so the lookup below must
        // reverse the list again to stay aligned.
        lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (position == 0) {
                Toast.makeText(
                    context,
                    context.getString(R.string.strCurrentProjectVersionAlreadyExists),
                    Toast.LENGTH_SHORT
                ).show()
                return@OnItemClickListener
            }
            dismiss()
            val revision = revisions.revisions.reversed()[position]
            showRestoreConfirmation(revision)
        }
        setView(lv)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialog: DialogInterface, which: Int ->
            dismiss()
        }
    }

    private fun showRestoreConfirmation(revision: Revision) {
        val et = EditText(context)
        val df = DateFormat.getDateTimeInstance()
        // The default name adds the revision's formatted time in parentheses, so the copy's name
        // differs from the original's.
        et.setText(project.projectName + " (" + df.format(revision.modifiedTime.value) + ")")
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.strSave))
            .setCancelable(true)
            .setView(et)
            .setNegativeButton(android.R.string.cancel) { dialog1, which -> }
            .setPositiveButton(android.R.string.ok) { dialog1, which ->
                scope.launch {
                    // Without a Drive service the confirmation does nothing more, and no progress
                    // dialog appears.
                    val googleApiClient = GoogleDriveAuth.getDriveService(context) ?: return@launch

                    val pd = ProgressDialog(context)
                    pd.setMessage(context.getString(R.string.strLoadingWithDots))
                    pd.setCancelable(false)
                    pd.show()
                    val saved = withContext(Dispatchers.IO) {
                        val fileId = project.gdriveFileId
                        try {
                            // alt=media asks Drive for the revision's file content rather than its
                            // metadata. setAcknowledgeAbuse(true) allows the download even when
                            // Drive has flagged the file.
                            val googleDriveFileInputStream: InputStream = googleApiClient.revisions().get(fileId, revision.id)
                                .setAcknowledgeAbuse(true)
                                .setAlt("media")
                                .executeMediaAsInputStream()
                            // The name is read from the EditText when the user confirms, so any
                            // edits made in the prompt apply.
                            prjs.saveStreamAsProject(googleDriveFileInputStream, et.text.toString())
                            true
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Toasts need the main thread, so the error is posted there from the
                            // IO block. The exception's message is shown in preference to the
                            // generic string.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    context,
                                    e.message ?: context.getString(R.string.error_while_importing_project),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            false
                        }
                    }
                    // Exceptions are caught inside withContext, so this dismissal runs whether the
                    // save succeeded or failed.
                    pd.dismiss()
                    // Success is told only when the revision was saved; a failure was told above.
                    if (saved) Toast.makeText(context, context.getString(R.string.strSavedSuccessfully), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            .show()
    }

}
