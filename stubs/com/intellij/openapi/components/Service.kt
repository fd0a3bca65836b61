// Stand-in for the IDE host: services of a project.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> Project.serviceOrNull(): T? = findService(T::class.java)
