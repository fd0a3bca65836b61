/*
 * Reports no Flyway support and no directory configurations. It resolves a file open as a JDBC
 * console to its data source's unique id, paired with no Flyway configuration.
 */
package com.intellij.flyway.core.util

import com.intellij.database.console.JdbcConsoleProvider
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

internal open class DataGripFlywayInfoProvider : FlywayInfoProviderEP {
    override fun isFlywaySupported(project: Project): Boolean = false

    override fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): Pair<String, FlywayProjectConfigs?>? {
        // Directories and other non-file items yield null, as do files without a virtual file or
        // without a console.
        val file = psiFile as? PsiFile ?: return null
        val virtualFile = file.virtualFile ?: return null
        val console = JdbcConsoleProvider.getConsole(psiFile.project, virtualFile) ?: return null
        return console.dataSource.uniqueId to null
    }

    override fun getFlywayConfigsForDirectory(directory: PsiDirectory): List<FlywayProjectConfigs> = emptyList()
}
