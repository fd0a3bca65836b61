/*
 * Extension point through which plugins report Flyway support and map files, directories, modules
 * and data sources to Flyway configurations; FlywayHelper queries every registered implementation.
 * Only isFlywaySupported and getFlywayConfigsForDirectory must be implemented, and the rest
 * default to null or empty, meaning no answer.
 */
package com.intellij.flyway.core.util

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem

interface FlywayInfoProviderEP {

    fun isFlywaySupported(project: Project): Boolean

    fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): Pair<String, FlywayProjectConfigs?>? {
        return null
    }

    fun getFlywayConfigsForDirectory(directory: PsiDirectory): List<FlywayProjectConfigs>

    fun getFlywayConfigsForModule(module: Module): List<Pair<String, FlywayProjectConfigs>> {
        return emptyList()
    }

    fun getFlywayConfigsForDataSource(project: Project, dataSourceId: String): FlywayProjectConfigs? {
        return null
    }

    companion object {
        private val EP_NAME = ExtensionPointName.create<FlywayInfoProviderEP>("com.intellij.flyway.flywayInfoProvider")

        fun all(): List<FlywayInfoProviderEP> = EP_NAME.extensionList
    }
}
