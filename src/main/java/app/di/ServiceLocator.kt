/*
 * Creates and caches the app's shared objects by class. get sends the two app-wide classes to one
 * synchronized map and everything else to getViewModel. getViewModel uses the owner's
 * ViewModelStore through a factory when the owner has one, and a per-owner map otherwise. All
 * construction goes through create, which knows a fixed set of classes.
 */
package app.di

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.viewmodel.ProjectViewModel
import com.sylador.pixelmotion.activity.editor.OnionSkinViewModel
import com.sylador.pixelmotion.activity.editor.EditorViewModel
import com.sylador.pixelmotion.activity.importing.RasterImportViewModel
import com.sylador.pixelmotion.dialog.purchase.PurchasesViewModel
import com.sylador.pixelmotion.singleton.ProjectStorage
import kotlin.reflect.KClass

/**
 * Hands out the app's shared objects (imported as core., di., locator. and app.di.ServiceLocator).
 * ProjectStorage and PurchasesViewModel are one instance each for the whole app; the other view
 * models are one per owner: kept by the owner's ViewModelStore when it has one (an activity or
 * fragment clears them on destroy), otherwise held here until [release]. Everything is created on
 * first request, so nothing is built before the application's own setup has run.
 */
object ServiceLocator {
    /**
     * Read by create for the app-wide objects; requesting them before init throws, because the
     * lateinit property is still unset.
     */
    private lateinit var app: Application
    private val singletons = HashMap<KClass<*>, Any>()
    /**
     * Keyed by the owner object itself; only owners without a ViewModelStore end up here.
     */
    private val owned = HashMap<Any, HashMap<KClass<*>, ViewModel>>()

    /** Called once by the application; a new application starts with nothing handed out. */
    fun init(context: Context) {
        // Falls back to casting the context itself; a context that is neither fails with
        // ClassCastException.
        app = context.applicationContext as? Application ?: context as Application
        synchronized(singletons) { singletons.clear() }
        synchronized(owned) { owned.clear() }
    }

    private fun isSingleton(clazz: KClass<*>): Boolean =
        clazz == ProjectStorage::class || clazz == PurchasesViewModel::class

    /**
     * Any class not listed here throws IllegalArgumentException.
     */
    private fun create(clazz: KClass<*>): Any = when (clazz) {
        ProjectStorage::class -> ProjectStorage(app)
        PurchasesViewModel::class -> PurchasesViewModel(app)
        EditorViewModel::class -> EditorViewModel()
        OnionSkinViewModel::class -> OnionSkinViewModel()
        RasterImportViewModel::class -> RasterImportViewModel()
        ProjectViewModel::class -> ProjectViewModel()
        else -> throw IllegalArgumentException("ServiceLocator cannot provide ${clazz.qualifiedName}")
    }

    private val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return this@ServiceLocator.create(modelClass.kotlin) as T
        }
    }

    /** The object of [clazz] for [owner]: the app-wide one for singletons, else the owner's view model. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(clazz: KClass<T>, owner: Any): T {
        if (isSingleton(clazz)) {
            synchronized(singletons) {
                // Created while holding the lock, so two threads asking at once get the same
                // instance.
                return singletons.getOrPut(clazz) { create(clazz) } as T
            }
        }
        return getViewModel(clazz, owner)
    }

    fun <T : Any> resolve(clazz: KClass<T>, owner: Any): T = get(clazz, owner)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getViewModel(clazz: KClass<T>, owner: Any): T {
        // Keeps getViewModel of an app-wide class returning the shared instance.
        if (isSingleton(clazz)) return get(clazz, owner)
        if (owner is ViewModelStoreOwner) {
            // The provider returns the store's existing instance, or asks factory, and so create,
            // for a new one.
            return ViewModelProvider(owner, factory).get(clazz.java as Class<ViewModel>) as T
        }
        synchronized(owned) {
            return owned.getOrPut(owner) { HashMap() }.getOrPut(clazz) { create(clazz) as ViewModel } as T
        }
    }

    /** Drops what [owner] holds here; view models only it held are cleared (their scope cancelled). */
    fun release(owner: Any) {
        // Removed under the lock and cleared outside it. A ViewModelStoreOwner has nothing here,
        // so this does nothing for one.
        val models = synchronized(owned) { owned.remove(owner) } ?: return
        for (model in models.values) {
            (model as? BaseViewModel)?.clear()
        }
    }
}
