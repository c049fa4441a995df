/*
 * Shows a list of Drive files returned by GoogleDriveAuth.listAppDataFiles, lets the user tick
 * rows, and then restores or permanently deletes the ticked files, or deletes every listed file.
 * launchTrashFlow fetches the list under a progress dialog, then builds an AlertDialog whose
 * adapter and buttons share one HashSet of selected files. Row clicks in the adapter fill that
 * set, and the buttons read it after the dialog is dismissed. Each button starts its own coroutine
 * and passes its Drive calls to runRequestsWithProgress, which ends with a toast for success or
 * for the first failure.
 */
package app.trash

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.icu.text.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.util.GoogleDriveAuth
import coil.Coil
import coil.request.ImageRequest
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.sylador.pixelmotion.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class TrashListHelper {
    companion object {
        // Row clicks are handled by the adapter's own click listeners.
        private fun doNothing(dialog: DialogInterface?, button: Int) {}

        // Drive calls block, so they run on the IO dispatcher while the progress dialog is handled
        // outside it. A failed request closes the dialog and is told instead of the success.
        private suspend fun runRequestsWithProgress(context: Context, message: Int, done: Int, requests: () -> Unit) {
            val progressDialog = ProgressDialog(context)
            progressDialog.setMessage(context.getString(message))
            progressDialog.setCancelable(false)
            progressDialog.show()
            try {
                // The lambda runs off the main thread, so it must not touch views. The first
                // thrown exception ends the loop, and files handled before it stay restored or
                // deleted.
                withContext(Dispatchers.IO) { requests() }
            } catch (e: Exception) {
                progressDialog.dismiss()
                Toast.makeText(context, e.message ?: context.getString(R.string.error), Toast.LENGTH_SHORT).show()
                return
            }
            progressDialog.dismiss()
            Toast.makeText(context, context.getString(done), Toast.LENGTH_SHORT).show()
        }

        /**
         * Dialogs and toasts are created directly in this coroutine, so the scope must run on the
         * main thread. The returned Job lets the caller cancel the flow while the listing is in
         * progress.
         */
        fun launchTrashFlow(context: Context, scope: CoroutineScope): Job = scope.launch {
            val driveService = GoogleDriveAuth.getDriveService(context)
            // If no Drive service is returned, the coroutine ends without showing anything.
            driveService?.let {
                val progressDialog = ProgressDialog(context)
                progressDialog.setMessage(context.getString(R.string.fetching_drive_file_list))
                progressDialog.setCancelable(false)
                progressDialog.show()
                val trashedFiles = try {
                    GoogleDriveAuth.listAppDataFiles(driveService)
                } catch (e: java.lang.Exception) {
                    // A listing failure is caught here; the dialog is closed before the toast
                    // so it does not stay on screen.
                    progressDialog.dismiss()
                    Toast.makeText(
                        context,
                        context.getString(R.string.error_listing_files_failed, e.message),
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@launch
                }
                progressDialog.dismiss()
                // An empty listing only shows a toast, and no chooser dialog opens.
                if (trashedFiles.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.trash_emtpy), Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // The adapter mutates this same set instance, so the button handlers see every row
                // the user ticked.
                val selectedFiles = HashSet<File>()
                AlertDialog.Builder(context)
                    .setTitle("Trash")
                    .setCancelable(true)
                    .setAdapter(TrashedFileAdapter(context, trashedFiles, selectedFiles), ::doNothing)
                    .setPositiveButton(context.getString(R.string.restore_dialog_button)) { dialog, button ->
                        dialog.dismiss()

                        // Dismissing the dialog does not clear the set, so this check still sees
                        // the ticks made before the click.
                        if (selectedFiles.isEmpty()) {
                            Toast.makeText(context, context.getString(R.string.no_files_selected), Toast.LENGTH_SHORT).show()
                        } else {
                            // Click listeners cannot suspend, and the outer coroutine has already
                            // finished by now, so a new coroutine is launched in the same scope.
                            scope.launch {
                                runRequestsWithProgress(context, R.string.restoring_images, R.string.restored_images) {
                                    // The update sends a File whose only set field is
                                    // trashed=false, so other metadata is left unchanged.
                                    selectedFiles.forEach { file ->
                                        driveService
                                            .files()
                                            .update(file.id, File().setTrashed(false))
                                            .execute()
                                    }
                                }
                            }
                        }
                    }
                    .setNeutralButton(context.getString(R.string.delete_images)) { dialog, button ->
                        dialog.dismiss()
                        if (selectedFiles.isEmpty()) {
                            Toast.makeText(context, R.string.no_files_selected, Toast.LENGTH_SHORT).show()
                        } else {
                            scope.launch {
                                runRequestsWithProgress(context, R.string.deleting_selected, R.string.deleted_selected) {
                                    // Drive's files.delete removes files permanently and does not
                                    // move them to the trash.
                                    selectedFiles.forEach { file ->
                                        driveService
                                            .files()
                                            .delete(file.id)
                                            .execute()
                                    }
                                }
                            }
                        }
                    }
                    .setNegativeButton(context.getString(R.string.delete_all_images)) { dialog, button ->
                        dialog.dismiss()
                        scope.launch {
                            // This ignores the selection and deletes every file from the listing,
                            // then reuses the trash-empty string as the success message.
                            runRequestsWithProgress(context, R.string.deleting_all_images, R.string.trash_emtpy) {
                                trashedFiles.forEach { file ->
                                    driveService
                                        .files()
                                        .delete(file.id)
                                        .execute()
                                }
                            }
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * checkedFiles is declared as Set, but toggleChecked casts it to HashSet. The caller must
     * therefore pass a mutable HashSet, as launchTrashFlow does.
     */
    class TrashedFileAdapter(context: Context, private val trashedFiles: List<File>, private val checkedFiles: Set<File>) :
        ArrayAdapter<File>(context, R.layout.simple_list_item_multiple_choice_image, trashedFiles) {
        private val inflater = LayoutInflater.from(context)
        private val dateFormat = DateFormat.getDateTimeInstance()

        override fun getItem(position: Int) = trashedFiles[position]

        override fun getCount() = trashedFiles.size

        /**
         * Row ids are simply positions, since Drive files have no numeric id.
         */
        override fun getItemId(position: Int) = position.toLong()

        private fun toggleChecked(file: File, checkBox: CheckBox, view: View) {
            // Each call flips membership, so two clicks on the same row leave it unselected.
            if (checkedFiles.contains(file)) {
                (checkedFiles as HashSet<File>).remove(file)
            } else {
                (checkedFiles as HashSet<File>).add(file)
            }
            // The checkbox is read back from the set, so it can never disagree with the selection.
            checkBox.isChecked = checkedFiles.contains(file)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows keep the previous file's content, so every field, the checkbox state
            // and the listener are reset below.
            val view = convertView ?: inflater.inflate(R.layout.simple_list_item_multiple_choice_image, parent, false)
            val file = trashedFiles[position]
            view.findViewById<TextView>(R.id.text1)!!.text = file.appProperties["name"]
            view.findViewById<TextView>(R.id.text2)!!.text =
                dateFormat.format(file.modifiedTime.value)
            val imageView = view.findViewById<ImageView>(R.id.ivThumbnail)!!

            val thumbnailLink = file.thumbnailLink
            // The thumbnail loads asynchronously into the ImageView.
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context).data(thumbnailLink).target(imageView).build(),
            )

            view.tag = file

            val checkBox = view.findViewById<CheckBox>(R.id.check)!!
            checkBox.visibility = View.VISIBLE
            // The checkbox neither takes clicks nor focus, so a tap goes to the row listener and
            // the set stays the only source of state.
            checkBox.isClickable = false
            checkBox.isFocusable = false
            checkBox.isChecked = checkedFiles.contains(file)

            view.setOnClickListener { view ->
                toggleChecked(file, checkBox, view)
            }

            return view
        }
    }
}
