/*
 * Checks a classpath-style location by resolving it against the source or resource root that holds
 * the directory.
 */
package com.intellij.flyway.core.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiDirectory

internal class FlywayJavaServiceImpl(private val project: Project) : FlywayJavaService {

    /**
     * True when the directory is the path, or lies under it, below the source or resource root
     * that holds the directory, e.g. "db/migration" for src/main/resources/db/migration.
     */
    override fun isDirectoryInClasspath(path: String, psiDirectory: PsiDirectory): Boolean {
        // A directory under no source root can't be on the classpath, so it answers false.
        val root = ProjectFileIndex.getInstance(project).getSourceRootForFile(psiDirectory.virtualFile) ?: return false
        // A location that doesn't exist under that root also answers false.
        val location = root.findFileByRelativePath(path) ?: return false
        return VfsUtilCore.isAncestor(location, psiDirectory.virtualFile, false)
    }
}
