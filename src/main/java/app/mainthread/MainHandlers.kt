package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@Volatile
private var choreographer: Choreographer? = null

// Null when no main-thread handler could be created.
@JvmField
internal val mainDispatcher: HandlerDispatcher? =
    runCatching { HandlerContext(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

/**
 * An asynchronous handler's messages are not held back by synchronization barriers, so they are
 * not delayed behind pending frame layout.
 */
fun createHandler(looper: Looper, async: Boolean): Handler {
    return if (!async) {
        Handler(looper)
    } else if (Build.VERSION.SDK_INT >= 28) {
        // From API 28, createAsync builds the asynchronous handler.
        val factory = Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
        factory.invoke(null, looper) as Handler
    } else {
        // Older releases: look up the async constructor reflectively, else fall back to a plain handler.
        try {
            val constructor = Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
            constructor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Without that constructor, messages are delivered synchronously.
            Handler(looper)
        }
    }
}
