/*
 * Holds the project being viewed and a page index. The project is looked up by GUID through a
 * ProjectStorage taken from ServiceLocator, which is released when the ViewModel is cleared.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import app.frame.Project
import app.di.ServiceLocator
import com.sylador.pixelmotion.singleton.ProjectStorage
import kotlinx.coroutines.runBlocking

class ProjectViewModel : ViewModel() {
    private val projectStorage: ProjectStorage = ServiceLocator.get(ProjectStorage::class, this)
    var page = 0
    var project: Project? = null
        private set

    fun hasMultiplePages(): Boolean {
        // False when no project is loaded or the project has one frame or fewer.
        return project?.frameCount?.let { it > 1 } ?: false
    }
    /**
     * runBlocking holds the calling thread until the lookup finishes, so project is already set
     * when this returns.
     */
    fun loadProject(guid: String) = runBlocking {
        project = projectStorage.findProjectByGuid(guid)
    }

    override fun onCleared() {
        ServiceLocator.release(this)
        super.onCleared()
    }
}
