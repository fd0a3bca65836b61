// Stand-in for the IDE host: the file name index walks the project's files.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

class GlobalSearchScope(val project: Project, private val filter: (VirtualFile) -> Boolean) {
    fun contains(file: VirtualFile) = filter(file)
}

object GlobalSearchScopesCore {
    /** The project's files outside test sources. */
    fun projectProductionScope(project: Project) =
        GlobalSearchScope(project) { !ProjectFileIndex.getInstance(project).isInTestSourceContent(it) }
}

object FilenameIndex {
    private fun files(scope: GlobalSearchScope) =
        ProjectFileIndex.getInstance(scope.project).contentFiles().filter { !it.isDirectory && scope.contains(it) }

    /** Hands each file name in the scope to the processor until it returns false. */
    fun processAllFileNames(processor: (String) -> Boolean, scope: GlobalSearchScope, filter: Any?): Boolean =
        files(scope).map { it.name }.distinct().all(processor)

    fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> = files(scope).filter { it.name == name }
}
