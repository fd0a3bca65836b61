// Stand-in for the IDE host: a project's message bus; a topic is its listener interface.
package com.intellij.util.messages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class MessageBus(private val project: Project) {
    private val listeners = HashMap<Class<*>, List<Any>>()

    /** The project listeners that plugin.xml registers for the topic, created with the project when it first fires. */
    fun <L : Any> listeners(topic: Class<L>): List<L> = synchronized(listeners) {
        listeners.getOrPut(topic) {
            ApplicationManager.getApplication().projectListeners(topic).map { ApplicationManager.getApplication().newInstance(it, project) }
        }
    }.map(topic::cast)
}
