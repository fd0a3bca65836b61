/*
 * Project-level service that persists one FlywayState per project; getInstance fetches it, and
 * callers read or change the settings through its state.
 */
package com.intellij.flyway.core.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FlywayConfig : SimplePersistentStateComponent<FlywayState>(FlywayState()) {
    companion object {
        fun getInstance(project: Project): FlywayConfig = project.service()
    }
}
