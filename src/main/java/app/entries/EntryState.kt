package app.entries

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * An observable value (also imported as observable.EntryState): the project list's current folder,
 * a folder's loaded flag, a project's sync and editing state, the editor's selection flag.
 * Listeners run on the thread that changes the value; [observe] delivers on the main thread and
 * drops the listener when the lifecycle is destroyed.
 */
class EntryState<T>(initial: T) {
    private val listeners = ArrayList<(T) -> Unit>()

    @Volatile
    var value: T = initial
        set(value) {
            field = value
            notifyListeners(value)
        }

    fun get(): T = value

    /** Sets the value and tells every listener, even when it is unchanged. */
    fun set(value: T) {
        this.value = value
    }

    /** Sets the value and tells the listeners only when it differs from the current one. */
    fun update(value: T) {
        if (this.value != value) {
            this.value = value
        }
    }

    /** Adds [listener]; with [notifyNow] it is called at once with the current value. */
    fun addListener(listener: (T) -> Unit, notifyNow: Boolean) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) listeners.add(listener)
        }
        if (notifyNow) listener(value)
    }

    fun removeListener(listener: (T) -> Unit) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /** Calls [listener] on the main thread on each change until [lifecycle] is destroyed. */
    fun observe(lifecycle: Lifecycle, listener: (T) -> Unit) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val handler = Handler(Looper.getMainLooper())
        val onMain: (T) -> Unit = { v ->
            if (Looper.myLooper() == Looper.getMainLooper()) listener(v) else handler.post { listener(v) }
        }
        addListener(onMain, false)
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeListener(onMain)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    private fun notifyListeners(value: T) {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        for (l in copy) l(value)
    }
}
