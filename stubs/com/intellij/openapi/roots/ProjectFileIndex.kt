// Stand-in for the IDE host: the module's source roots are the usual src/main and src/test ones; target and hidden folders are excluded.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class ProjectFileIndex(private val project: Project) {
    private val rootPaths = listOf("main", "test").flatMap { kind -> listOf("java", "kotlin", "resources").map { "src/$kind/$it" } }

    fun getSourceRootForFile(file: VirtualFile): VirtualFile? =
        rootPaths.mapNotNull { project.baseDir.findFileByRelativePath(it) }.find { VfsUtilCore.isAncestor(it, file, false) }

    fun isInTestSourceContent(file: VirtualFile): Boolean = getSourceRootForFile(file)?.path?.contains("/src/test/") == true

    /** The project's folders and files, in path order. */
    fun contentFiles(): List<VirtualFile> {
        val base = project.baseDir.toNioPath()
        return Files.walk(base).use { paths ->
            paths.filter { path -> base.relativize(path).none { it.toString() == "target" || it.toString().startsWith(".") } }
                .sorted().map(::VirtualFile).toList()
        }
    }

    companion object {
        fun getInstance(project: Project): ProjectFileIndex = project.service()
    }
}
