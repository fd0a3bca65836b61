// Stand-in for the IDE host: the project view, a node for each folder and file of the project, decorated by the registered providers.
package com.intellij.ide.projectView

import com.intellij.ide.FileIconProvider
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.ProjectViewUpdateCause
import javax.swing.Icon

class PresentationData(val presentableText: String) {
    val coloredText = mutableListOf<Pair<String, SimpleTextAttributes>>()
    private var icon: Icon? = null
    private var attributesKey: TextAttributesKey? = null
    private var tooltip: String? = null

    fun addText(text: String, attributes: SimpleTextAttributes) {
        coloredText += text to attributes
    }

    fun setIcon(icon: Icon?) {
        this.icon = icon
    }

    fun getIcon() = icon

    fun setAttributesKey(key: TextAttributesKey) {
        attributesKey = key
    }

    fun getTextAttributesKey() = attributesKey

    fun setTooltip(tooltip: String?) {
        this.tooltip = tooltip
    }

    fun getTooltip() = tooltip
}

abstract class ProjectViewNode<T : PsiFileSystemItem>(val project: Project, val value: T) {
    val presentation = PresentationData(value.name)
}

interface ProjectViewNodeDecorator {
    fun decorate(node: ProjectViewNode<*>, data: PresentationData)

    companion object {
        val EP_NAME = ExtensionPointName.create<ProjectViewNodeDecorator>("com.intellij.projectViewNodeDecorator")
    }
}

/**
 * Builds every node at once as a flat list, one node per folder and file, and no node has
 * children; the IDE's project view is a tree that builds a folder's children only when the folder
 * is expanded.
 */
class ProjectView(private val project: Project) {
    /** The nodes as the last build or refresh made them. */
    @Volatile
    var nodes: List<ProjectViewNode<*>> = build()
        private set

    @Synchronized
    fun refresh(cause: ProjectViewUpdateCause) {
        nodes = build()
    }

    private fun build(): List<ProjectViewNode<*>> {
        val psiManager = PsiManager.getInstance(project)
        return ProjectFileIndex.getInstance(project).contentFiles().map { file ->
            val node = psiManager.findDirectory(file)?.let { PsiDirectoryNode(project, it) } ?: PsiFileNode(project, psiManager.findFile(file)!!)
            node.presentation.setIcon(FileIconProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getIcon(file, 0, project) })
            ProjectViewNodeDecorator.EP_NAME.extensionList.forEach { it.decorate(node, node.presentation) }
            node
        }
    }

    companion object {
        fun getInstance(project: Project): ProjectView = project.service()
    }
}
