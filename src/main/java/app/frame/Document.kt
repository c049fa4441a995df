package app.frame

import java.io.File

/**
 * A node of the project tree on disk: a [Folder] or a [Project] (also imported as
 * app.frame.EntryNode). Folders sort before projects, then by name, ignoring case.
 */
interface Document : Comparable<Document> {
    val name: String
    val file: File

    fun isMarked(): Boolean

    fun setMarked(marked: Boolean)

    suspend fun rename(newName: String): Boolean

    override fun compareTo(other: Document): Int {
        val thisFolder = this is Folder
        val otherFolder = other is Folder
        if (thisFolder != otherFolder) return if (thisFolder) -1 else 1
        val byName = name.compareTo(other.name, ignoreCase = true)
        return if (byName != 0) byName else name.compareTo(other.name)
    }
}
