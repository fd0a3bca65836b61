// Stand-in for the IDE host: an extension point, read from the plug-ins' plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ExtensionBean

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = ApplicationManager.getApplication().extensions(name).map { it.instance as T }

    /** The host side's registration of an extension that another plug-in hands in. */
    fun registerExtension(extension: T) {
        ApplicationManager.getApplication().extensions(name) += ExtensionBean(emptyMap()) { extension }
    }

    companion object {
        fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}
