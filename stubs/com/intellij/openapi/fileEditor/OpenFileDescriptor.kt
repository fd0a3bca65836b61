// Stand-in for the IDE host: the editor, which records what it opens and runs the line-marker providers of SQL files.
package com.intellij.openapi.fileEditor

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.sql.psi.SqlFile
import java.util.concurrent.CopyOnWriteArrayList

class OpenFileDescriptor(val project: Project, val file: VirtualFile) {
    /**
     * The requestFocus argument is ignored here, whereas the IDE's navigate uses it to decide
     * whether the opened editor takes the focus.
     */
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openFile(file)
    }
}

class FileEditorManager(private val project: Project) {
    val openedFiles = CopyOnWriteArrayList<VirtualFile>()

    /** Opens the file and gives its gutter markers. */
    fun openFile(file: VirtualFile): List<LineMarkerInfo<*>> {
        openedFiles += file
        val elements = (PsiManager.getInstance(project).findFile(file) as? SqlFile ?: return emptyList()).elements.toMutableList()
        val markers = mutableListOf<LineMarkerInfo<*>>()
        for (provider in LineMarkerProvider.forLanguage("SQL")) {
            elements.mapNotNullTo(markers, provider::getLineMarkerInfo)
            provider.collectSlowLineMarkers(elements, markers)
        }
        return markers
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.service()
    }
}
