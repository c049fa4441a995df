/*
 * Keeps close listeners in insertion order, each paired with its once flag, and calls them in that
 * order when fire runs.
 */
package event

import com.sylador.pixelmotion.model.paint.performer.PaintPerformer

/**
 * Fired by a performer when it closes itself. Listeners added with once = true are dropped after
 * they have heard one close.
 */
class CloseEvent {
    private val listeners = ArrayList<Pair<(PaintPerformer) -> Unit, Boolean>>()

    fun add(listener: (PaintPerformer) -> Unit, once: Boolean) {
        listeners.add(Pair(listener, once))
    }

    fun remove(listener: (PaintPerformer) -> Unit) {
        // Matches by lambda equality, so the same function instance must be passed in. Every entry
        // holding it is removed.
        listeners.removeAll { it.first == listener }
    }

    fun fire(performer: PaintPerformer) {
        // A copy, so a listener may remove itself or others while being called.
        for (entry in ArrayList(listeners)) {
            // A one-shot entry is dropped before it runs, so a nested fire from inside it no
            // longer reaches it.
            if (entry.second) listeners.remove(entry)
            entry.first(performer)
        }
    }
}
