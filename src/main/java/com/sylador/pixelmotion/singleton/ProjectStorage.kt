/*
 * Keeps the in-memory tree of Folder and Project entries under the app's "projects" directory in
 * step with the files on disk, and tracks which folder is being browsed. Most create, import and
 * paste methods work on the folder held in currentFolderRef: they change the files first, often on
 * the IO dispatcher, then add the new Document to that folder's entries and re-sort them. Lookups
 * walk the tree recursively from projectsDir, comparing entries by equality, guid or absolute
 * path. When Drive sync is enabled in the config, changes are also queued on SyncDriveService, and
 * project removal is left to that service. The paste methods take their items from the clipboard
 * set, which is emptied after each paste.
 */
package com.sylador.pixelmotion.singleton

import app.frame.Document
import app.frame.Folder
import app.frame.Project
import app.util.FileUtils
import apng.ApngDecoder
import app.di.BaseViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import com.sylador.pixelmotion.service.SyncDriveService
import com.waynejo.androidndkgif.GifDecoder
import app.entries.EntryState
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL

class ProjectStorage(private val app: Application) : BaseViewModel() {
    /**
     * Items waiting to be pasted: marked items are moved into the target folder, and unmarked
     * projects are copied there. Being a set, each Document is held at most once.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val clipboard = HashSet<Document>()
    val projectsDir = Folder(File(app.filesDir, "projects"))
    /**
     * The setter is private, so the EntryState object itself stays fixed, but its value changes
     * through set(), as in navigateUp.
     */
    var currentFolderRef = EntryState(projectsDir)
        private set
    val selectedFolderRef = EntryState<Folder?>(null)

    init {
        // The root exists even before the splash's migration has made it, so folders can be made in it.
        projectsDir.file.mkdirs()
    }

    /**
     * Searches depth-first, including nested folders, and returns the first project with a
     * matching guid, or null when none matches.
     */
    private fun findProjectInList(guid: String, list: List<Document>): Project? {
        list.forEach {
            when (it) {
                is Project -> {
                    if (it.guid == guid) {
                        return it
                    }
                }
                is Folder -> {
                    val project = findProjectInList(guid, it.entries)
                    if (project != null) {
                        return project
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the folder that directly lists the item. It returns null when the item is not found
     * below the given folder, which includes the case where the item is that folder itself.
     */
    private fun findParentFolder(item: Document, folder: Folder): Folder? {
        folder.entries.forEach {
            if (it == item) {
                return folder
            }
            if (it is Folder) {
                val parent = findParentFolder(item, it)
                if (parent != null) {
                    return parent
                }
            }
        }
        return null
    }

    /**
     * Looks only at the direct entries of the current folder, not at its subfolders.
     */
    fun findItemByName(name: String): Document? {
        val entries = currentFolderRef.get().entries

        entries.forEach {
            if (it.name == name) {
                return it
            }
        }

        return null
    }

    /**
     * For example, if items named with numbers 1 and 2 already exist in the current folder, the
     * loop tries 1 and then 2, and returns the name formatted with 3.
     */
    fun createDefaultProjectName(context: Context): String {
        val template = context.getString(R.string.default_project_name)
        var number = 1
        var name = String.format(template, number)
        // The first number whose name no item of the current folder has.
        while (findItemByName(name) != null) {
            name = String.format(template, ++number)
        }
        return name
    }

    /**
     * Compares exact absolute path strings. It checks the root before its children and descends
     * only into Folder entries.
     */
    fun findFolderByPath(root: Folder, absolutePath: String): Folder? {
        if (root.file.absolutePath == absolutePath) {
            return root
        }
        root.entries.forEach {
            if (it is Folder) {
                val result = findFolderByPath(it, absolutePath)
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }

    fun findParentOf(item: Document): Folder? {
        return findParentFolder(item, projectsDir)
    }

    fun findProjectByGuid(guid: String): Project? {
        return findProjectInList(guid, projectsDir.entries)
    }

    /**
     * For example, a folder at projects/a/b yields "a/b".
     */
    fun getFolderRelativePath(folderItem: Folder): String {
        return folderItem.file.toRelativeString(projectsDir.file)
    }

    /**
     * At the root this does nothing. Otherwise it resolves the parent directory to its Folder
     * entry, and falls back to the root if that directory has no entry in the tree.
     */
    fun navigateUp() {
        if (currentFolderRef.get() == projectsDir)
            return

        val currentParentDir = currentFolderRef.get().file.parentFile!!
        val parentFolder = findFolderByPath(projectsDir, currentParentDir.absolutePath)
        currentFolderRef.set(parentFolder ?: projectsDir)
    }

    /**
     * Queues a full sync only when both the config flag and the root folder's status flag are set.
     */
    fun syncIfEnabled() {
        if (!PMApp.getInstance().config.isGoogleDriveSyncEnabled) {
            return
        }
        if (!projectsDir.status.get()) {
            return
        }
        SyncDriveService.enqueueSync()
    }

    /**
     * mkdir fails when the directory already exists or its parent is missing. In that case the
     * method returns false and the tree is unchanged.
     */
    fun createFolder(name: String): Boolean {
        val newDir = File(currentFolderRef.get().file, name)
        if (!newDir.mkdir()) {
            return false
        }
        val folder = Folder(newDir)
        folder.status.set(true)
        currentFolderRef.get().entries.let {
            // The add and the re-sort are grouped between beginUpdate and endUpdate, the same
            // pattern used for every insertion in this class.
            it.beginUpdate()
            it.add(folder)
            it.sort()
            it.endUpdate()
        }
        return true
    }

    /**
     * The project is saved to disk before it is listed in the current folder.
     */
    suspend fun createProject(name: String, width: Int, height: Int, background: Int): Project {
        val folderDir = currentFolderRef.get().file
        val project = Project(name, width, height, background, folderDir)
        project.save()
        currentFolderRef.get().entries.let {
            it.beginUpdate()
            it.add(project)
            it.sort()
            it.endUpdate()
        }
        return project
    }

    @Throws(Exception::class)
    suspend fun createProjectFromBitmap(name: String, bitmap: Bitmap): Project {
        val folderDir = currentFolderRef.get().file
        val project = Project(name, bitmap.width, bitmap.height, 0, folderDir)

        project.addFrame(bitmap)
        project.save()

        if (project.frameCount > 0) {
            project.currentFrameIndex = 0
        } else {
            withContext(Dispatchers.IO) { FileUtils.deleteRecursively(project.projectDir) }
            throw Exception("Failed to create project")
        }

        currentFolderRef.get().entries.let {
            it.beginUpdate()
            it.add(project)
            it.sort()
            it.endUpdate()
        }
        return project
    }

    @Throws(Exception::class)
    suspend fun createProjectFromFile(
            name: String,
            width: Int,
            height: Int,
            srcFile: File,
            mimeType: String
    ): Project {
        // Only GIF and APNG sources add frames. Any other mime type leaves the project empty, so
        // it ends in the delete-and-throw path below.
        val folderDir = currentFolderRef.get().file
        val project = Project(name, width, height, 0, folderDir)
        withContext(Dispatchers.IO) {
            if (mimeType == "image/gif") {
                // If the decoder returns null, no frames are added.
                val gifDecoder = GifDecoder().loadUsingIterator(srcFile.absolutePath)
                if (gifDecoder != null) {
                    try {
                        while (gifDecoder.hasNext()) {
                            val image = gifDecoder.next()
                            project.addFrame(image.bitmap).delay = image.delayMs
                        }
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    } finally {
                        // The decoder is closed even when decoding stopped on an OutOfMemoryError.
                        gifDecoder.close()
                    }
                }
            } else if (mimeType == "image/apng") {
                // The whole APNG file is read into memory and decoded at once.
                val apng = ApngDecoder().decode(srcFile.readBytes())
                try {
                    for (frame in apng.frames) {
                        // Each frame is copied to a mutable ARGB_8888 bitmap before it is added.
                        val frameImage = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size)
                                .copy(Bitmap.Config.ARGB_8888, true)

                        val addedFrame = project.addFrame(frameImage)
                        addedFrame.delay = frame.delay.toInt()
                        // This is overwritten on every frame, so the project's frameDelay ends up
                        // equal to the last frame's delay.
                        project.frameDelay = addedFrame.delay
                    }
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }
        }

        project.save()

        // Same empty-project check as in createProjectFromBitmap.
        if (project.frameCount > 0) {
            project.currentFrameIndex = 0
        } else {
            withContext(Dispatchers.IO) { FileUtils.deleteRecursively(project.projectDir) }
            throw Exception("Failed to create project")
        }

        currentFolderRef.get().entries.let {
            it.beginUpdate()
            it.add(project)
            it.sort()
            it.endUpdate()
        }
        return project
    }

    /**
     * The path is relative to the projects root. mkdirs also creates any missing parent
     * directories.
     */
    suspend fun addFolderEntry(path: String) {
        val folderFile = File(projectsDir.file.absolutePath + File.separator + path)
        val exist = withContext(Dispatchers.IO) {
            if (folderFile.exists()) {
                true
            } else {
                folderFile.mkdirs()
                false
            }
        }
        // A directory that already exists is left out of the tree update entirely.
        if (exist) {
            return
        }
        val parentFolderPath = folderFile.getParentFile()?.absolutePath ?: return
        // Only the last directory is listed, and only when its parent already has an entry. For
        // example, for "a/b" with "a" missing, both directories are created on disk, but no Folder
        // entry is added.
        val parentFolder = findFolderByPath(projectsDir, parentFolderPath) ?: return
        val folder = Folder(folderFile)
        folder.status.set(true)
        parentFolder.entries.let {
            it.beginUpdate()
            it.add(folder)
            it.sort()
            it.endUpdate()
        }
    }

    suspend fun importProjectFromUri(projectUri: Uri, name: String? = null): Project {
        val projectFileStream = withContext(Dispatchers.IO) {
            when (projectUri.getScheme()) {
                // Android resource, file and content URIs are opened through the ContentResolver,
                // while http and https URIs are read over the network.
                ContentResolver.SCHEME_ANDROID_RESOURCE, ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_CONTENT -> {
                    PMApp.getInstance().contentResolver.openInputStream(projectUri)
                }
                "http", "https" -> {
                    URL(projectUri.toString()).openStream()
                }
                else -> {
                    throw Exception("Unsupported uri scheme: " + projectUri.getScheme())
                }
            }
        }
        return saveStreamAsProject(projectFileStream!!, name)
    }

    /**
     * The zip is unpacked on the IO dispatcher, and the folder's entries are changed only on the
     * Main dispatcher. The new project is then queued for Drive sync.
     */
    suspend fun saveStreamAsProject(projectFileStream: InputStream, name: String?): Project {
        val folder = currentFolderRef.get()
        val folderDir = folder.file
        val project = withContext(Dispatchers.IO) {
            Project.importZip(folderDir, projectFileStream, name)
        }
        withContext(Dispatchers.Main) {
            currentFolderRef.get().entries.apply {
                beginUpdate()
                add(project)
                sort()
                endUpdate()
            }
        }
        SyncDriveService.enqueueProjectSync(project)
        return project
    }

    /**
     * With sync enabled, a project is only marked for deletion and queued, so its files and its
     * tree entry stay in place here. Folders, and projects when sync is off, are deleted from disk
     * and removed from their parent's entries.
     */
    suspend fun removeProject(item: Document) {
        if (item is Project && PMApp.getInstance().config.isGoogleDriveSyncEnabled) {
            item.isMarkedForDeletion = true
            SyncDriveService.enqueueProjectSync(item)
        } else {
            val projectDir = item.file
            val removedProjectDir = withContext(Dispatchers.IO) {
                FileUtils.deleteRecursively(projectDir)
            }
            // If deletion fails, the failure is logged and reported to Crashlytics, and the tree
            // is left unchanged.
            if (removedProjectDir) {
                Log.d(TAG, "removeProject: removedProjectDir: $removedProjectDir")
                val parentFolder = findParentOf(item)
                if (parentFolder != null) {
                    parentFolder.entries.remove(item)
                } else {
                    Log.d(TAG, "removeProject: parent not found")
                }
                if (item is Folder) {
                    if (PMApp.getInstance().config.isGoogleDriveSyncEnabled) {
                        // The relative path is computed from the file's path alone, so it still
                        // works after the directory has been deleted.
                        SyncDriveService.enqueueDirRemoval(getFolderRelativePath(item))
                    }
                }
            } else {
                Log.e(TAG, "removeProject: removedProjectDir: $removedProjectDir")
                FirebaseCrashlytics.getInstance().recordException(Exception("Failed to remove project dir: ${projectDir.absolutePath}"))
            }
        }

    }

    /**
     * Items are removed one after another, and each removal finishes before the next starts.
     */
    suspend fun removeProjects(items: List<Document>) {
        items.forEach {
            removeProject(it)
        }
    }

    /**
     * Recurses into folders. Loaded projects reload their settings before being queued, and a
     * failed reload is printed and then ignored.
     */
    private suspend fun syncElements(items: List<Document>) {
        Log.d(TAG, "pasteProjectItems: syncElementsRecursively")
        items.forEach {
            if (it is Project) {
                if (it.isLoaded) {
                    try {
                        it.loadSettings()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                SyncDriveService.enqueueProjectSync(it)
            } else if (it is Folder) {
                syncElements(it.entries)
            }
        }
    }

    /**
     * Returns the items added to the current folder. A marked item whose rename fails is dropped
     * without being added, and unmarked folders are ignored, since only unmarked projects are
     * copied.
     */
    suspend fun pasteClipboardItems(): ArrayList<Document> {
        val currentFolder = currentFolderRef.get()
        val folderDir = currentFolder.file
        val newItems = ArrayList<Document>()
        Log.d(TAG, "pasteProjectItems size: ${clipboard.size}")
        clipboard.forEach {
            if (it.isMarked()) {
                // The mark is cleared before the move, whether or not the rename succeeds.
                it.setMarked(false)
                // Projects take their guid as the directory name, while folders keep their name.
                val targetDir = File(folderDir, if (it is Project) it.guid else it.name)
                Log.d(TAG, "pasteProjectItems: ${it.file} -> $targetDir")
                val isRenameSuccess = withContext(Dispatchers.IO) {
                    it.file.renameTo(targetDir)
                }
                Log.d(TAG, "pasteProjectItems: isRenameSuccess: $isRenameSuccess")
                if (isRenameSuccess) {
                    // The old tree still lists the item under its previous parent, so the lookup
                    // by equality finds where to remove it from.
                    val parentFolder = findParentOf(it)
                    val removedFromParent = parentFolder?.entries?.remove(it)
                    Log.d(TAG, "pasteProjectItems: removed from parent: $removedFromParent")
                    if (it is Project) {
                        it.projectDir = targetDir
                        newItems.add(it)
                    } else if (it is Folder) {
                        // A moved folder is replaced by a new Folder object for its new location,
                        // which reads its entries from disk.
                        val newFolder = Folder(targetDir)
                        newFolder.fillEntries(true)
                        newItems.add(newFolder)
                    }
                }
            } else {
                if (it is Project) {
                    it.copyProject(currentFolder)?.let { copy -> newItems.add(copy) }
                }
            }
        }
        currentFolder.entries.let {
            it.beginUpdate()
            it.addAll(newItems)
            it.sort()
            it.endUpdate()
        }
        // The clipboard is emptied after the new items are listed, including any items that failed
        // to move.
        clipboard.clear()
        syncElements(newItems)
        return newItems
    }

    /**
     * An unchanged name counts as success. Document types other than Project and Folder are not
     * renamed, but the current folder is still re-sorted and true is returned.
     */
    suspend fun renameItem(item: Document, newName: String): Boolean {
        if (item.name == newName) {
            return true
        }
        when (item) {
            is Project -> {
                val renamed = item.rename(newName)
                if (!renamed) {
                    return false
                }
                SyncDriveService.enqueueProjectSync(item)
            }
            is Folder -> {
                val renamed = item.rename(newName)
                if (!renamed) {
                    return false
                }
                // A folder's contents are re-synced after a rename, since their paths have
                // changed.
                syncElements(item.entries)
            }
        }
        currentFolderRef.get().entries.let {
            it.beginUpdate()
            it.sort()
            it.endUpdate()
        }
        return true
    }

    /**
     * Takes the cloud counter from the "modifications" app property, and falls back to
     * syncedModificationsCounter when it is missing or not a number.
     */
    suspend fun applyCloudModifications(source: SyncSource, project: Project, remoteProjectFile: com.google.api.services.drive.model.File) {
        val newCloudModificationsCounter = remoteProjectFile.appProperties?.get("modifications")
                ?.let {
                    it.toLongOrNull()
                } ?: project.syncedModificationsCounter

        when (source) {
            // For example, with a cloud counter of 7, the local counter becomes 8 and the synced
            // counter 7, so the local copy is one ahead of the last sync.
            SyncSource.USE_LOCAL -> {
                project.modificationsCounter = newCloudModificationsCounter
                project.modificationsCounter = project.modificationsCounter.inc()
                project.syncedModificationsCounter = newCloudModificationsCounter
            }
            // For example, with a cloud counter of 7, both the local and the synced counters
            // become 6, one below the cloud value.
            SyncSource.USE_CLOUD -> {
                project.modificationsCounter = newCloudModificationsCounter
                project.modificationsCounter = project.modificationsCounter.dec()
                project.syncedModificationsCounter = project.modificationsCounter
            }
        }
        // The new counters are saved before the project is queued for sync.
        project.save()
        SyncDriveService.enqueueProjectSync(project)
    }

    enum class SyncSource {
        USE_LOCAL,
        USE_CLOUD
    }

    companion object {
        private val TAG = ProjectStorage::class.java.simpleName
    }
}
