/*
 * Wraps the ArrayList mutators so each change calls changed. Outside an update, changed notifies
 * at once; inside a beginUpdate and endUpdate pair, it marks the list dirty for one notification
 * at the outermost endUpdate. Notification copies the listeners and runs them on the main thread,
 * posting there when called from another thread.
 */
package app.entries

import android.os.Handler
import android.os.Looper
import app.frame.Document

/**
 * The items of one folder of the project list (also imported as data.EntryList): a list of
 * [Document]s that tells its listeners after each change. Changes between [beginUpdate] and
 * [endUpdate] are told once, at the end. Listeners run on the main thread.
 */
class EntryList : ArrayList<Document>() {
    private val listeners = ArrayList<() -> Unit>()
    /**
     * Counts nested beginUpdate calls; only the outermost endUpdate can notify.
     */
    private var updateDepth = 0
    private var changedInUpdate = false

    fun addListener(listener: () -> Unit) {
        // Adding the same listener object twice keeps one entry.
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun beginUpdate() {
        updateDepth++
    }

    fun endUpdate() {
        // An endUpdate without a matching begin leaves the depth at 0 and still flushes a pending
        // change.
        if (updateDepth > 0) updateDepth--
        if (updateDepth == 0 && changedInUpdate) {
            changedInUpdate = false
            notifyChanged()
        }
    }

    /** Sorts by [Document.compareTo]: folders first, then by name. */
    fun sort() {
        sortWith(naturalOrder())
        changed()
    }

    override fun add(element: Document): Boolean = super.add(element).also { changed() }

    override fun add(index: Int, element: Document) {
        super.add(index, element)
        changed()
    }

    /**
     * addAll, remove and removeAll notify only when the list changed; add, removeAt and clear
     * always do, even when clearing an empty list.
     */
    override fun addAll(elements: Collection<Document>): Boolean = super.addAll(elements).also { if (it) changed() }

    override fun remove(element: Document): Boolean = super.remove(element).also { if (it) changed() }

    override fun removeAt(index: Int): Document = super.removeAt(index).also { changed() }

    override fun removeAll(elements: Collection<Document>): Boolean = super.removeAll(elements.toSet()).also { if (it) changed() }

    override fun clear() {
        super.clear()
        changed()
    }

    private fun changed() {
        if (updateDepth > 0) {
            changedInUpdate = true
        } else {
            notifyChanged()
        }
    }

    private fun notifyChanged() {
        // Copied under the lock, so listeners may add or remove listeners while being called.
        val copy = synchronized(listeners) { ArrayList(listeners) }
        if (copy.isEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            copy.forEach { it() }
        } else {
            Handler(Looper.getMainLooper()).post { copy.forEach { it() } }
        }
    }
}
