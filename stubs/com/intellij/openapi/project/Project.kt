// Stand-in for the IDE host: a project is a folder, with one module (the folder), its services and its message bus.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.Modifier
import java.nio.file.Path
import kotlin.coroutines.EmptyCoroutineContext

class Project(basePath: Path) {
    val baseDir = VirtualFile(basePath.toAbsolutePath().normalize())
    val name: String get() = baseDir.name
    val module = Module(this)
    val messageBus = MessageBus(this)
    val coroutineScope = object : CoroutineScope {
        override val coroutineContext = EmptyCoroutineContext
    }
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = findService(serviceClass) ?: error("No service $serviceClass")

    /** A projectService that plugin.xml declares for the type, else the class itself (an @Service class or the host's own). */
    fun <T : Any> findService(serviceClass: Class<T>): T? = synchronized(services) {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        val application = ApplicationManager.getApplication()
        // Any concrete class becomes a service here, with no check for @Service, which the IDE
        // requires before it makes a class a light service.
        val implementation = application.extensions("com.intellij.projectService")
            .find { it.attributes["serviceInterface"] == serviceClass.name }?.attributes?.get("serviceImplementation")
            ?: serviceClass.name.takeUnless { Modifier.isAbstract(serviceClass.modifiers) } ?: return null
        serviceClass.cast(application.newInstance(implementation, this)).also { services[serviceClass] = it }
    }
}

object ProjectUtil {
    fun getModules(project: Project): List<Module> = listOf(project.module)

    fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}

/** Dumb mode is a state that the host sets. */
class DumbService(val project: Project) {
    @Volatile
    var isDumb = false

    companion object {
        fun getInstance(project: Project): DumbService = project.service()

        fun isDumb(project: Project) = getInstance(project).isDumb
    }
}
