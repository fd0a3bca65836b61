// Stand-in for the IDE host: the extension point that gives files their icons.
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface FileIconProvider {
    fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon?

    companion object {
        val EP_NAME = ExtensionPointName.create<FileIconProvider>("com.intellij.fileIconProvider")
    }
}
