package com.intellij.flyway.core.resolve

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiFile
import com.intellij.psi.ResolveState
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlReference
import com.intellij.sql.psi.SqlScopeProcessor
import com.intellij.sql.psi.impl.SqlResolveExtension

/**
 * Lets a Flyway script resolve names declared in lower-numbered scripts of the same directory.
 */
class FlywaySqlResolveExtension : SqlResolveExtension {

    override fun process(reference: SqlReference, processor: SqlScopeProcessor): Boolean {
        val currentSqlFile = reference.element.containingFile ?: return true
        val referenceText = reference.element.text

        // Skip if reference contains schema-qualified names (multiple dots)
        if (referenceText.count { it == '.' } > 1) return true

        val project = currentSqlFile.project

        // Skip during dumb mode
        if (DumbService.isDumb(project)) return true

        // Only SQL files are considered
        if (!currentSqlFile.originalFile.name.endsWith(".sql")) return true

        val resolveState = ResolveState.initial()

        // Process previous Flyway SQL files
        for (previousFile in getFlywayPreviousFiles(currentSqlFile)) {
            // A false result means the processor stopped, so resolving stops in every later file
            // too.
            if (!previousFile.processDeclarations(processor, resolveState, null, previousFile)) {
                return false
            }
        }

        // True lets the other resolve sources continue.
        return true
    }

    /**
     * Same filters as process, except that there is no dumb-mode check.
     */
    override fun getFilesToProcess(reference: SqlReference): List<SqlFile> {
        val currentSqlFile = reference.element.containingFile ?: return emptyList()
        val referenceText = reference.element.text

        // Skip if reference contains schema-qualified names (multiple dots)
        if (referenceText.count { it == '.' } > 1) return emptyList()

        // Only SQL files are considered
        if (!currentSqlFile.originalFile.name.endsWith(".sql")) return emptyList()

        return getFlywayPreviousFiles(currentSqlFile)
    }

    private fun getFlywayPreviousFiles(currentFile: PsiFile): List<SqlFile> {
        val flywayFile = currentFile.originalFile
        val directory = flywayFile.containingDirectory ?: return emptyList()

        // Get all files in the same directory
        val allFiles = directory.files
        // A lone file has no earlier scripts.
        if (allFiles.size <= 1) return emptyList()

        // Get default Flyway configuration for the file's module
        val module = ModuleUtilCore.findModuleForFile(currentFile)
        // With no module, the default config is looked up by a null name.
        val flywayConfig = FlywayProjectConfigs.getDefaultConfig(module?.name)

        // Find all SQL scripts whose order number is less than the current file's order number
        val scriptNumber = flywayConfig.getScriptNumber(currentFile.name) ?: return emptyList()
        return allFiles.filterIsInstance<SqlFile>().filter { file ->
            val nextOrderNumber = flywayConfig.getScriptNumber(file.name) ?: return@filter false
            nextOrderNumber < scriptNumber
        }
    }
}
