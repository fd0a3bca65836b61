// Stand-in for the IDE host: a project's one module is its folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiFile

class Module(val project: Project) {
    val name: String get() = project.name
}

object ModuleUtilCore {
    fun findModuleForFile(file: PsiFile): Module? =
        file.project.module.takeIf { VfsUtilCore.isAncestor(file.project.baseDir, file.virtualFile, false) }
}
