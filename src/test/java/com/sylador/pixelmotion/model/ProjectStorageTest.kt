/*
 * Exercises the project model and ProjectStorage below the UI. Projects are created, painted with
 * operations applied directly, saved, then read back through a second ProjectStorage over the same
 * files, so each check separates disk from memory. Suspend calls run through onMain(), which
 * launches them on the main dispatcher and pumps Robolectric's main looper until they end,
 * returning their result or rethrowing their exception. The tests cover folders, rename, copy and
 * move through the clipboard, removal, and import of shared archives and GIFs. They also cover
 * undo history, layer merge, the selection mask, resize and the batching of EntryList listeners.
 */
package com.sylador.pixelmotion.model

import android.app.Application
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import app.action.layer.MergeLayerAction
import app.di.ServiceLocator
import app.entries.EntryList
import app.frame.Folder
import app.frame.FrameLayer
import app.frame.Project
import app.paint.operation.CallbackOperation
import app.paint.operation.PaintOperation
import app.paint.operation.PencilOperation
import com.sylador.pixelmotion.singleton.ProjectStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Projects on disk through ProjectStorage and the project model, from the app's start
 * (PMApp has run; the storage comes from ServiceLocator as every screen gets it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectStorageTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app's storage, its tree read from disk as the list screen does. */
    private fun appStorage(): ProjectStorage =
        ServiceLocator.get(ProjectStorage::class, this).also { fill(it) }

    /** A second storage over the same files: what a fresh start of the app sees. */
    private fun freshStorage(): ProjectStorage = ProjectStorage(app).also { fill(it) }

    /**
     * Runs fillEntries(true) on the main thread through onMain.
     */
    private fun fill(storage: ProjectStorage) = onMain { storage.projectsDir.fillEntries(true) }

    /** Runs [block] as a coroutine on the main thread, idling the main looper until it ends. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // Null until the coroutine ends; runCatching keeps a thrown exception so getOrThrow
        // rethrows it on the test thread.
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        // A 60 s wall-clock limit; each pass runs the main looper's due tasks and sleeps 1 ms so
        // background work can finish.
        val deadline = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(1)
        }
        return (result ?: throw AssertionError("timed out")).getOrThrow()
    }

    /** A pencil tap: a size x size square centred on (cx, cy). */
    private fun dab(cx: Float, cy: Float, size: Float, color: Int): PaintOperation {
        // Anti-aliasing off keeps edges hard; size 2 centred on (1, 1) spans 0..2 and fills pixels
        // 0 and 1 on each axis, as the first test checks.
        val paint = Paint().apply { this.color = color; strokeWidth = size; isAntiAlias = false }
        return PencilOperation(Path(), Path(), paint, PointF(cx, cy), null)
    }

    /** An eraser tap (transparent, SRC), as the Eraser performer paints. */
    private fun erase(cx: Float, cy: Float, size: Float): PaintOperation {
        val paint = Paint().apply {
            color = Color.TRANSPARENT; strokeWidth = size; isAntiAlias = false
            // SRC writes the transparent colour instead of blending it, so the covered pixels
            // become 0.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        return PencilOperation(Path(), Path(), paint, PointF(cx, cy), null)
    }

    /**
     * The `!!` fails when the layer has no display bitmap; loaded projects call drawAllLayers()
     * before any reads.
     */
    private fun pixel(layer: FrameLayer, x: Int, y: Int) = layer.getDisplayBitmap()!!.getPixel(x, y)

    /** A project of [frames] frames with [layers] layers each, the current frame's first layer selected. */
    private fun newProject(storage: ProjectStorage, name: String, frames: Int = 1, layers: Int = 1): Project = onMain {
        // Every project here is 8x6 on a white background.
        val project = storage.createProject(name, 8, 6, Color.WHITE)
        val first = project.createFrame(0, null)
        repeat(layers - 1) { first.layers.add(project.createLayer(first)) }
        // Passing frameCount as the index appends each new frame at the end.
        repeat(frames - 1) { project.createFrame(project.frameCount, null) }
        // Makes the first frame current again after the appends.
        project.selectFrame(first, true, false)
        project
    }

    @Test
    fun createDrawSaveAndLoadInFreshStorage() {
        val storage = appStorage()
        val project = newProject(storage, "Walk", frames = 2, layers = 2)
        onMain {
            val (f0, f1) = project.frames
            assertEquals(listOf("Layer 1", "Layer 2"), f1.layers.map { it.name })
            // Makes f0's second layer the one painted; the red dab is later found on g0.layers[1]
            // and not on g0.layers[0].
            project.moveLayerTo(f0, f0.layers[1], true, false)
            project.applyCommand(dab(1f, 1f, 2f, Color.RED))
            // Switching frames keeps the same-named layer selected, so f1's second layer is
            // current until moveLayerTo picks f1.layers[0].
            project.selectFrame(f1, true, false)
            assertSame("the same-named layer stays selected", f1.layers[1], f1.selectedLayer)
            project.moveLayerTo(f1, f1.layers[0], true, false)
            project.applyCommand(dab(4f, 4f, 2f, Color.BLUE))
            // Only f1 gets its own delay; frame 0 keeps 0, which getFrameDelayAt reports as the
            // project's frameDelay of 120 after reload.
            f1.delay = 250
            project.frameDelay = 120
            assertTrue(project.isPendingSave)
            project.save()
        }
        assertFalse(project.isPendingSave)
        // After the one save the counter reads 1.
        assertEquals(1L, project.modificationsCounter)

        val loaded = freshStorage().findProjectByGuid(project.guid)!!
        assertEquals("Walk", loaded.name)
        assertEquals(8, loaded.width)
        assertEquals(6, loaded.height)
        assertEquals(Color.WHITE, loaded.background)
        assertEquals(2, loaded.frameCount)
        assertEquals(listOf(0, 250), loaded.frames.map { it.delay })
        assertEquals(listOf(120, 250), loaded.frames.indices.map { loaded.getFrameDelayAt(it) })
        assertEquals(listOf("Layer 1", "Layer 2"), loaded.frames[0].layers.map { it.name })
        assertEquals(listOf("Layer 1", "Layer 2"), loaded.frames[1].layers.map { it.name })
        onMain { loaded.drawAllLayers() }
        val (g0, g1) = loaded.frames
        assertEquals(Color.RED, pixel(g0.layers[1], 0, 0))
        assertEquals(Color.RED, pixel(g0.layers[1], 1, 1))
        assertEquals(0, pixel(g0.layers[1], 2, 2))
        assertEquals(0, pixel(g0.layers[0], 1, 1))
        assertEquals(Color.BLUE, pixel(g1.layers[0], 3, 3))
        assertEquals(0, pixel(g1.layers[1], 3, 3))
        // The current frame, 1 at save time, comes back from disk.
        assertEquals(1, loaded.currentFrameIndex)
        // The colour history lists the latest colour first: blue was painted after red.
        assertEquals(listOf(Color.BLUE, Color.RED), loaded.colorHistory)
    }

    @Test
    fun secondNewProjectGetsTheNextDefaultName() {
        val storage = appStorage()
        val first = storage.createDefaultProjectName(app)
        // With no projects yet the default name is numbered 1; once a project takes it, the next
        // is numbered 2 and no entry has that name yet.
        assertEquals("Project 1", first)
        onMain { storage.createProject(first, 4, 4, 0) }
        val second = storage.createDefaultProjectName(app)
        assertEquals("Project 2", second)
        assertNull(storage.findItemByName(second))
    }

    @Test
    fun renameProjectAndFolder() {
        val storage = appStorage()
        val project = newProject(storage, "Old")
        onMain { project.save() }
        assertTrue(storage.createFolder("Box"))
        val box = storage.projectsDir.entries.filterIsInstance<Folder>().single()
        // Setting the current folder makes newProject create Inner inside Box; navigateUp returns
        // to the root before the renames.
        storage.currentFolderRef.set(box)
        val inner = newProject(storage, "Inner")
        onMain { inner.save() }
        storage.navigateUp()

        assertTrue(onMain { storage.renameItem(project, "New") })
        assertTrue(onMain { storage.renameItem(box, "Crate") })
        assertEquals(listOf("Crate", "New"), storage.projectsDir.entries.map { it.name })
        val crate = storage.projectsDir.entries[0] as Folder
        assertEquals("Inner", crate.entries.single().name)
        // A project's directory is named by its guid, so after the folder rename Inner's file lies
        // under the renamed folder.
        assertEquals(File(crate.file, inner.guid), crate.entries.single().file)

        val fresh = freshStorage()
        assertEquals("New", fresh.findProjectByGuid(project.guid)!!.name)
        assertEquals(listOf("Crate", "New"), fresh.projectsDir.entries.map { it.name })
        assertTrue(File(fresh.projectsDir.file, "Crate/${inner.guid}/settings.json").exists())
    }

    @Test
    fun copyAProjectByPastingIt() {
        val storage = appStorage()
        val project = newProject(storage, "Cat")
        onMain {
            project.applyCommand(dab(1f, 1f, 2f, Color.GREEN))
            project.save()
        }
        // An unmarked project in the clipboard is pasted as a copy: new guid, " (copy)" added to
        // the name, original kept, clipboard emptied.
        storage.clipboard.add(project)
        val pasted = onMain { storage.pasteClipboardItems() }
        val copy = pasted.single() as Project
        assertNotEquals(project.guid, copy.guid)
        assertEquals("Cat (copy)", copy.name)
        assertEquals(listOf("Cat", "Cat (copy)"), storage.projectsDir.entries.map { it.name })
        assertTrue(storage.clipboard.isEmpty())
        val reloaded = freshStorage().findProjectByGuid(copy.guid)!!
        onMain { reloaded.drawAllLayers() }
        assertEquals(Color.GREEN, pixel(reloaded.frames[0].layers[0], 1, 1))
    }

    @Test
    fun removeAProject() {
        val storage = appStorage()
        val keep = newProject(storage, "Keep")
        val gone = newProject(storage, "Gone")
        onMain { keep.save(); gone.save() }
        onMain { storage.removeProjects(listOf(gone)) }
        assertEquals(listOf("Keep"), storage.projectsDir.entries.map { it.name })
        // Removal deletes the directory too, so a fresh storage no longer finds the guid.
        assertFalse(gone.file.exists())
        assertNull(freshStorage().findProjectByGuid(gone.guid))
    }

    @Test
    fun createEnterAndLeaveFolders() {
        val storage = appStorage()
        assertTrue(storage.createFolder("Outer"))
        assertFalse("a taken name is refused", storage.createFolder("Outer"))
        val outer = storage.findItemByName("Outer") as Folder
        storage.currentFolderRef.set(outer)
        assertTrue(storage.createFolder("Deep"))
        val deep = outer.entries.single() as Folder
        storage.currentFolderRef.set(deep)
        val project = newProject(storage, "Down")
        onMain { project.save() }
        // The project is created inside the current folder, two levels down.
        assertEquals(File(storage.projectsDir.file, "Outer/Deep/${project.guid}"), project.file)
        assertEquals("Outer/Deep", storage.getFolderRelativePath(deep))
        storage.navigateUp()
        assertSame(outer, storage.currentFolderRef.get())
        storage.navigateUp()
        assertSame(storage.projectsDir, storage.currentFolderRef.get())
        // At the root navigateUp does nothing: the current folder stays projectsDir.
        storage.navigateUp()
        assertSame(storage.projectsDir, storage.currentFolderRef.get())
        val fresh = freshStorage()
        assertEquals(project.guid, fresh.findProjectByGuid(project.guid)!!.guid)
        val freshOuter = fresh.projectsDir.entries.single() as Folder
        assertEquals("Deep", (freshOuter.entries.single() as Folder).name)
    }

    @Test
    fun cutAndPasteIntoAFolderAndOut() {
        val storage = appStorage()
        val project = newProject(storage, "Mover")
        onMain { project.save() }
        storage.createFolder("Dest")
        val dest = storage.findItemByName("Dest") as Folder
        // Marking the project before pasting makes the paste a move: the same object, unmarked
        // afterwards, now lives under Dest with its settings.json.
        project.setMarked(true)
        storage.clipboard.add(project)
        storage.currentFolderRef.set(dest)
        onMain { storage.pasteClipboardItems() }
        assertFalse(project.isMarked())
        assertEquals(listOf(project), dest.entries.toList())
        assertEquals(listOf("Dest"), storage.projectsDir.entries.map { it.name })
        assertEquals(File(dest.file, project.guid), project.file)
        assertTrue(File(dest.file, "${project.guid}/settings.json").exists())
        // The storage still resolves the guid to the same in-memory instance after the move.
        assertSame(project, storage.findProjectByGuid(project.guid))

        // Marked again and pasted at the root, it moves back out; a fresh storage sees the same
        // two entries.
        project.setMarked(true)
        storage.clipboard.add(project)
        storage.navigateUp()
        onMain { storage.pasteClipboardItems() }
        assertTrue(dest.entries.isEmpty())
        assertEquals(listOf("Dest", "Mover"), storage.projectsDir.entries.map { it.name })
        assertEquals(listOf("Dest", "Mover"), freshStorage().projectsDir.entries.map { it.name })
    }

    @Test
    fun importASharedProjectFile() {
        val storage = appStorage()
        val project = newProject(storage, "Shared", frames = 2)
        onMain {
            project.applyCommand(dab(2f, 2f, 2f, Color.MAGENTA))
            project.save()
        }
        // saveToCache writes the project as a single archive in the cache, which is then imported
        // as a shared file would be.
        val file = onMain { project.saveToCache(app) }
        storage.createFolder("In")
        storage.currentFolderRef.set(storage.findItemByName("In") as Folder)
        // Imported into the current folder In, the copy gets a new guid, keeps the name and starts
        // with a modification counter of 0.
        val imported = onMain { storage.importProjectFromUri(Uri.fromFile(file)) }
        assertNotEquals(project.guid, imported.guid)
        assertEquals("Shared", imported.name)
        assertEquals(0L, imported.modificationsCounter)
        assertEquals(listOf(imported), storage.currentFolderRef.get().entries.toList())

        val loaded = freshStorage().findProjectByGuid(imported.guid)!!
        assertEquals(2, loaded.frameCount)
        assertTrue(loaded.file.path.endsWith("In/${imported.guid}"))
        onMain { loaded.drawAllLayers() }
        // The magenta dab at (2, 2) covers (1..2, 1..2), so (1, 1) checks the imported layer
        // bitmap.
        assertEquals(Color.MAGENTA, pixel(loaded.frames[0].layers[0], 1, 1))

        // The same archive, saved from a stream under an explicit name, takes that name.
        val named = onMain { storage.saveStreamAsProject(file.inputStream(), "Renamed") }
        assertEquals("Renamed", named.name)
    }

    @Test
    fun importAProjectFileWithItsLayersInASubfolder() {
        val storage = appStorage()
        val project = newProject(storage, "Nested")
        onMain { project.applyCommand(dab(2f, 2f, 2f, Color.MAGENTA)) }
        val flat = onMain { project.saveToCache(app) }
        val nested = File(app.cacheDir, "nested.pixelmotion")
        ZipOutputStream(nested.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("1/"))
            ZipInputStream(flat.inputStream()).use { input ->
                while (true) {
                    val name = input.nextEntry?.name ?: break
                    val bytes = input.readBytes()
                    out.putNextEntry(ZipEntry(if (name.endsWith(".png")) "1/$name" else name))
                    // Only JSON strings that begin with layer_ get the "1/" prefix, so
                    // settings.json points at the moved PNGs.
                    out.write(if (name == "settings.json") String(bytes).replace("\"layer_", "\"1/layer_").toByteArray() else bytes)
                }
            }
        }
        val imported = onMain { storage.importProjectFromUri(Uri.fromFile(nested)) }
        val loaded = freshStorage().findProjectByGuid(imported.guid)!!
        onMain { loaded.drawAllLayers() }
        assertEquals(Color.MAGENTA, pixel(loaded.frames[0].layers[0], 1, 1))
    }

    @Test
    fun aFileThatIsNoProjectIsRefusedAndLeavesNothing() {
        val storage = appStorage()
        // Plain text under the project extension, so it is no zip archive at all.
        val junk = File(app.cacheDir, "junk.pixelmotion").apply { writeText("not a zip") }
        try {
            onMain { storage.importProjectFromUri(Uri.fromFile(junk)) }
            fail("imported a file that is no project")
        } catch (e: IllegalStateException) {
            // refused
        }
        // The refused import leaves no entry in the tree and no file in the projects directory;
        // isNullOrEmpty also accepts a null list() when the directory is absent.
        assertTrue(storage.projectsDir.entries.isEmpty())
        assertTrue(storage.projectsDir.file.list().isNullOrEmpty())
    }

    @Test
    fun localProjectsReadFromDiskCountAsDownloaded() {
        val storage = appStorage()
        onMain { newProject(storage, "Here").save() }
        val loaded = freshStorage().projectsDir.entries.single() as Project
        // A project read from local disk reports both downloaded and loaded.
        assertTrue(loaded.isDownloaded)
        assertTrue(loaded.isLoaded)
    }

    @Test
    fun undoReplaysThePaintStillAppliedAndRedoReapplies() {
        val storage = appStorage()
        val project = newProject(storage, "Undo")
        val layer = project.currentFrame!!.selectedLayer!!
        var flips = 0
        onMain {
            // A red size-8 dab at (4, 3) fills the whole 8x6 layer. Then green goes over (0..1,
            // 0..1), a callback operation raises flips to 1, and an eraser clears (6..7, 4..5).
            project.applyCommand(dab(4f, 3f, 8f, Color.RED))
            project.applyCommand(dab(1f, 1f, 2f, Color.GREEN))
            project.applyCommand(CallbackOperation(object : CallbackOperation.OperationCallback {
                override fun onBefore(project: Project) { flips++ }
                override fun onAfter(project: Project) { flips-- }
            }))
            project.applyCommand(erase(7f, 5f, 2f))
        }
        assertEquals(0, pixel(layer, 7, 5))
        assertEquals(1, flips)
        // Undoing the eraser replays the paint still applied, so red at (7, 5) and green at (1, 1)
        // come back, but the callback is not run again and flips stays 1.
        project.undo()
        assertEquals(Color.RED, pixel(layer, 7, 5))
        assertEquals(Color.GREEN, pixel(layer, 1, 1))
        assertEquals("a callback operation is not replayed", 1, flips)
        // Undoing the callback operation itself brings flips back to 0.
        project.undo()
        assertEquals(0, flips)
        project.undo()
        assertEquals(Color.RED, pixel(layer, 1, 1))
        project.undo()
        assertEquals(0, pixel(layer, 1, 1))
        assertFalse(project.canUndo())
        // Two redos bring back red then green; the callback and the eraser remain redoable.
        project.redo()
        project.redo()
        assertEquals(Color.GREEN, pixel(layer, 1, 1))
        assertTrue(project.canRedo())
        onMain { project.applyCommand(dab(1f, 1f, 2f, Color.BLUE)) }
        assertFalse("a new operation drops the undone ones", project.canRedo())
        assertEquals(0, flips)
    }

    @Test
    fun operationsLeavingTheHistoryAreBakedIntoTheBase() {
        val storage = appStorage()
        val project = newProject(storage, "Bake")
        val layer = project.currentFrame!!.selectedLayer!!
        onMain {
            // One yellow dab and forty alternating cyan and blue dabs at (5, 5): 41 operations in
            // all.
            project.applyCommand(dab(1f, 1f, 2f, Color.YELLOW))
            repeat(40) { project.applyCommand(dab(5f, 5f, 2f, if (it % 2 == 0) Color.CYAN else Color.BLUE)) }
        }
        var undos = 0
        while (project.canUndo()) { project.undo(); undos++ }
        // Undo is counted until canUndo() turns false; with 41 applied, 30 remain undoable.
        assertEquals(30, undos)
        // The yellow tap and the first ten of the forty left the history: the last of them was blue.
        assertEquals(Color.YELLOW, pixel(layer, 1, 1))
        assertEquals(Color.BLUE, pixel(layer, 5, 5))
        // The baked result sits in baseBitmap itself, not only in the display bitmap.
        assertEquals(Color.BLUE, layer.baseBitmap!!.getPixel(5, 5))
    }

    @Test
    fun undoOfAMergeGivesBothLayersBack() {
        val storage = appStorage()
        val project = newProject(storage, "Merge", layers = 2)
        val frame = project.currentFrame!!
        val (below, above) = frame.layers
        onMain {
            // Red on the lower layer at (1, 1), blue on the upper at (3, 3) after selecting it,
            // then the merge of above into below.
            project.applyCommand(dab(1f, 1f, 2f, Color.RED))
            project.moveLayerTo(frame, above, true, false)
            project.applyCommand(dab(3f, 3f, 2f, Color.BLUE))
            project.applyCommand(MergeLayerAction(frame, below, above))
        }
        assertEquals(listOf(below), frame.layers.toList())
        assertEquals(Color.BLUE, pixel(below, 3, 3))
        assertEquals(Color.RED, pixel(below, 1, 1))
        // Undo restores the removed layer with its blue and takes the blue back off below.
        project.undo()
        assertEquals(listOf(below, above), frame.layers.toList())
        assertEquals(0, pixel(below, 3, 3))
        assertEquals(Color.RED, pixel(below, 1, 1))
        assertEquals(Color.BLUE, pixel(above, 3, 3))
        project.redo()
        assertEquals(listOf(below), frame.layers.toList())
        assertEquals(Color.BLUE, pixel(below, 3, 3))
    }

    @Test
    fun theSelectionMaskLimitsPaintAndPicksPixelsToPaste() {
        val storage = appStorage()
        val project = newProject(storage, "Mask")
        val layer = project.currentFrame!!.selectedLayer!!
        onMain { project.applyCommand(dab(4f, 3f, 8f, Color.RED)) }
        // With no selection, a pick anywhere takes the whole 8-wide layer and replaces it.
        val whole = project.selectAt(5f, 5f)!!
        assertTrue(whole.isReplacing)
        assertEquals(8, whole.bitmap.width)
        // A 2x2 selection at (2,2) drawn into the live mask, as the selection effects do.
        project.previewCanvas!!.drawRect(2f, 2f, 4f, 4f, Paint().apply { color = Color.WHITE })
        project.selectionBounds.set(2, 2, 4, 4)
        // With maskState set and updateSelection() called, the drawn rect becomes the active
        // selection over (2..3, 2..3).
        project.maskState.value = true
        project.updateSelection()
        assertTrue(project.hasSelection.value)
        // The full-layer blue dab lands only inside the mask: (3, 3) turns blue while (1, 1) keeps
        // its red.
        onMain { project.applyCommand(dab(4f, 3f, 8f, Color.BLUE)) }
        assertEquals(Color.BLUE, pixel(layer, 3, 3))
        assertEquals(Color.RED, pixel(layer, 1, 1))
        assertNull("outside the selection nothing is picked", project.selectAt(6f, 1f))
        // Inside the mask the pick is limited to the 2x2 selection; its pixel (1, 1) is layer
        // pixel (3, 3).
        val picked = project.selectAt(2.5f, 2.5f)!!
        assertFalse(picked.isReplacing)
        assertEquals(2, picked.bitmap.width)
        assertEquals(Color.BLUE, picked.bitmap.getPixel(1, 1))
        project.copySelection()
        assertTrue(project.hasClipboardData())
        // The copied data keeps its position: its left edge is 2.
        assertEquals(2f, project.clipboardData!!.bounds.left)
    }

    @Test
    fun animatedGifImportKeepsEveryFrameAndDelay() {
        val storage = appStorage()
        val source = newProject(storage, "Gif", frames = 3)
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
        val delays = listOf(100, 200, 300)
        onMain {
            for (i in 0 until 3) {
                source.selectFrame(source.frames[i], true, false)
                // Each frame is filled with its own colour and gets its own delay: red 100, green
                // 200, blue 300.
                source.applyCommand(dab(4f, 3f, 8f, colors[i]))
                source.frames[i].delay = delays[i]
            }
        }
        // The exported GIF is fed back as a new 8x6 project; frame count, delays and colours must
        // all survive.
        val gif = onMain { source.exportFile(app, Project.ExportFormat.GIF, 1)!! }
        val imported = onMain { storage.createProjectFromFile("FromGif", 8, 6, gif, "image/gif") }
        assertEquals(3, imported.frameCount)
        assertEquals(delays, imported.frames.map { it.delay })
        onMain { imported.drawAllLayers() }
        assertEquals(colors, imported.frames.map { pixel(it.layers[0], 4, 3) })
        assertTrue(storage.projectsDir.entries.contains(imported))
    }

    @Test
    fun resizeGrowsWithAnAnchorAndScalesTheContentThroughSaveAndReload() {
        val storage = appStorage()
        val project = newProject(storage, "Size", frames = 2)
        onMain {
            project.applyCommand(dab(1f, 1f, 2f, Color.RED))
            // Grows to 10x8 without scaling or filter, with the old picture offset by (2, 1): the
            // red square at (0..1, 0..1) moves to (2..3, 1..2), and frame 1 is widened too.
            project.resize(10, 8, false, false, 2, 1)
        }
        assertEquals(10, project.width)
        assertEquals(8, project.height)
        val first = project.frames[0].layers[0]
        assertEquals(Color.RED, pixel(first, 2, 1))
        assertEquals(0, pixel(first, 0, 0))
        assertEquals(10, project.frames[1].layers[0].getDisplayBitmap()!!.width)
        // The resize leaves no undo entry.
        assertFalse("the resize is not undoable", project.canUndo())
        onMain {
            // Scaling by two to 20x16 turns (2..3, 1..2) into (4..7, 2..5), so after save and
            // reload (4, 2) and (7, 5) are red and (8, 6), just outside, is empty.
            project.resize(20, 16, true, false, 0, 0)
            project.save()
        }
        val loaded = freshStorage().findProjectByGuid(project.guid)!!
        assertEquals(20, loaded.width)
        onMain { loaded.drawAllLayers() }
        val layer = loaded.frames[0].layers[0]
        assertEquals(20, layer.getDisplayBitmap()!!.width)
        assertEquals(Color.RED, pixel(layer, 4, 2))
        assertEquals(Color.RED, pixel(layer, 7, 5))
        assertEquals(0, pixel(layer, 8, 6))
    }

    @Test
    fun anEntryListTellsItsListenersOncePerUpdate() {
        val list = EntryList()
        var told = 0
        list.addListener { told++ }
        // Between beginUpdate and endUpdate the two adds and the sort raise one notification; the
        // remove outside a batch raises another.
        list.beginUpdate()
        list.add(Folder(File("b")))
        list.add(Folder(File("a")))
        list.sort()
        list.endUpdate()
        assertEquals(1, told)
        assertEquals(listOf("a", "b"), list.map { it.name })
        list.remove(list[0])
        assertEquals(2, told)
    }
}
