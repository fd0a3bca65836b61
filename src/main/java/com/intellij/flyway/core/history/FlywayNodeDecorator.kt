package com.intellij.flyway.core.history

import com.intellij.database.psi.DbPsiFacade
import com.intellij.flyway.core.FlywayIcons
import com.intellij.flyway.core.exception.FlywayStartExceptionsHolder
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.ui.SimpleTextAttributes

/**
 * Decorates project view nodes: directories tied to a data source get its name appended, and SQL
 * files get an icon for their script state.
 */
class FlywayNodeDecorator : ProjectViewNodeDecorator {
    override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
        val project = node.project
        // While the project is indexing, nodes keep their default presentation.
        if (DumbService.getInstance(project).isDumb) return

        when (node) {
            is PsiDirectoryNode -> decorateDirectory(node, data)
            is PsiFileNode -> decorateFile(node, data)
        }
    }

    private fun decorateDirectory(node: PsiDirectoryNode, data: PresentationData) {
        val directory = node.value as? PsiDirectory ?: return

        // Skip when Flyway support is not available for the project
        if (!FlywayHelper.isFlywaySupported(directory.project)) return

        // Check if this directory is associated with Flyway configuration
        val associatedDataSourceId = FlywayHelper.getAssociatedDataSourceId(directory) ?: return
        // The config half can be null, and only a non-null inactive config suppresses the suffix.
        val (dataSourceId, flywayConfig) = associatedDataSourceId

        // Skip database info if Flyway config is disabled
        if (flywayConfig != null && !flywayConfig.isActive) return

        val dataSource = DbPsiFacade.getInstance(directory.project).findDataSource(dataSourceId) ?: return

        // Add database name in brackets with different styling
        data.addText(directory.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        data.addText(" [${dataSource.name}]", SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
    }

    private fun decorateFile(node: PsiFileNode, data: PresentationData) {
        // The node value is cast without a check, unlike decorateDirectory.
        val psiFile = node.value as PsiFile
        val file = psiFile.virtualFile ?: return
        val project = node.project ?: return

        if (file.isDirectory || file.extension != "sql") return

        // Skip when Flyway support is not available for the project
        if (!FlywayHelper.isFlywaySupported(project)) return

        // First check if this file has a Flyway exception
        val exception = FlywayStartExceptionsHolder.getInstance(project).getExceptionForFile(psiFile)
        // A recorded start error wins over script-state icons; the return below skips them.
        if (exception != null) {
            // Highlight with error styling and set error icon
            data.setIcon(FlywayHelper.errorIcon)
            data.setAttributesKey(CodeInsightColors.ERRORS_ATTRIBUTES)
            data.setTooltip(exception.exceptionText.let {
                // Multi-line tooltips need HTML to keep line breaks, e.g. "a\nb" becomes
                // "<html>a<br/>b</html>".
                if (it.contains("\n")) "<html>${it.replace("\n", "<br/>")}</html>"
                else it
            })
            return
        }

        // Check if this is a regular Flyway SQL file
        val dataSourceInfo = FlywayHelper.getAssociatedDataSourceId(psiFile)
        // A data source id without a config falls through to the directory check below.
        if (dataSourceInfo != null && dataSourceInfo.second != null) {
            val (dataSourceId, flywayConfig) = dataSourceInfo

            // Only apply Flyway script state styling if configuration is enabled
            if (flywayConfig!!.isActive) {
                val stateService = FlywayHistoryStateService.getInstance(project)
                // State is keyed by file name and data source id, so same-named scripts for one
                // data source share a state.
                val state = stateService.getScriptState(file.name, dataSourceId)

                // Apply icon based on state
                when (state) {
                    FlywayScriptState.SUCCESS -> data.setIcon(FlywayHelper.successIcon)
                    FlywayScriptState.ERROR -> data.setIcon(FlywayHelper.errorIcon)
                    else -> data.setIcon(FlywayIcons.Flyway)
                }
            } else {
                // Disabled configuration, just use neutral flyway icon
                data.setIcon(FlywayIcons.Flyway)
            }
        } else {
            // Check if this file is in a Flyway-configured directory but not a regular Flyway file
            val directory = psiFile.containingDirectory
            // A null directory counts as not configured.
            if (directory?.let { FlywayHelper.getFlywayConfigsForDirectory(it).isNotEmpty() } == true) {
                // Files in Flyway-configured directory get the neutral flyway icon
                data.setIcon(FlywayIcons.Flyway)
            }
        }
    }
}
