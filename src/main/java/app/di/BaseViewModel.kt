/*
 * Gives subclasses a main-thread coroutine scope tied to their lifetime; onCleared cancels it,
 * whether the ViewModelStore clears the object or ServiceLocator calls clear.
 */
package app.di

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The one base of the app's view models and singletons (also imported as core/di.BaseViewModel,
 * viewmodel.ScopedViewModel and base.Singleton): a [scope] on the main thread that is cancelled
 * when the object is cleared.
 */
open class BaseViewModel : ViewModel() {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    /** Clears an instance that no ViewModelStore holds (ServiceLocator.release). */
    internal fun clear() = onCleared()
}
