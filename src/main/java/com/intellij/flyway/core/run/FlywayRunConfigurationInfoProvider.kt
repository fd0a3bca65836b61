/*
 * Extension point through which plugins describe a started run: its project and modules, its
 * active profiles, and whether disabled Flyway configs are forced on.
 */
package com.intellij.flyway.core.run

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface FlywayRunConfigurationInfoProvider {

    companion object {
        internal val EP_NAME = ExtensionPointName.create<FlywayRunConfigurationInfoProvider>("com.intellij.flyway.flywayRunConfigurationInfoProvider")
    }

    /**
     * Returns null when this provider does not handle env; the first non-null result is used.
     */
    fun getInfo(env: ExecutionEnvironment): FlywayRunConfigurationInfo?

    data class FlywayRunConfigurationInfo(
        val project: Project,
        val modules: List<Module>,
        val activeProfiles: List<String>?,
        val isForceEnabled: Boolean = false,
    )
}
