package app.frame

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tells its listeners that something changed (a project's [Project.changes] and
 * [Project.colorHistoryObservable]). Listeners run on the main thread.
 */
class ChangeObservable {
    private val listeners = ArrayList<() -> Unit>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Adds [listener]; with [notifyNow] it is called at once. */
    fun subscribe(listener: () -> Unit, notifyNow: Boolean) {
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
        if (notifyNow) listener()
    }

    fun unsubscribe(listener: () -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /** Subscribes [listener] until [lifecycle] is destroyed. */
    fun observe(lifecycle: Lifecycle, listener: () -> Unit) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        subscribe(listener, false)
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unsubscribe(listener)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    fun notifyChanged() {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        if (copy.isEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            copy.forEach { it() }
        } else {
            handler.post { copy.forEach { it() } }
        }
    }
}
