/*
 * Picks the icon for .sql files in projects that support Flyway. An error recorded at startup for
 * the file wins first. Next, the migration state of an associated active data source decides the
 * icon. Failing that, the file gets the plain Flyway icon when its directory has Flyway configs,
 * and no icon otherwise.
 */
package com.intellij.flyway.core.history

import com.intellij.flyway.core.FlywayIcons
import com.intellij.flyway.core.exception.FlywayStartExceptionsHolder
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import javax.swing.Icon

class FlywayFileIconProvider : FileIconProvider {
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
    if (project != null && !file.isDirectory) {
      // Returns no custom icon while the project is in dumb mode.
      if (DumbService.getInstance(project).isDumb) return null

      val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
      return getFileIcon(project, file, psiFile)
    }
    return null
  }

  @Suppress("UnstableApiUsage")
  private fun getFileIcon(project: Project, file: VirtualFile, psiFile: PsiFile): Icon? {
    if (file.extension != "sql") return null
    if (!FlywayHelper.isFlywaySupported(project)) return null

    // A startup exception for this file takes priority over any recorded history state.
    if (FlywayStartExceptionsHolder.getInstance(project).getExceptionForFile(psiFile) != null) {
      return FlywayHelper.errorIcon
    }

    val dataSourceInfo = FlywayHelper.getAssociatedDataSourceId(psiFile)
    if (dataSourceInfo?.second != null) {
      // When the data source is inactive, its history is not consulted.
      if (!dataSourceInfo.second!!.isActive) return FlywayIcons.Flyway

      // The state is found by file name alone within the data source; any state other than SUCCESS
      // or ERROR falls back to the plain icon.
      val state = FlywayHistoryStateService.getInstance(project).getScriptState(file.name, dataSourceInfo.first)
      return when (state) {
        FlywayScriptState.SUCCESS -> FlywayHelper.successIcon
        FlywayScriptState.ERROR -> FlywayHelper.errorIcon
        else -> FlywayIcons.Flyway
      }
    }

    // Without an associated data source, the file's directory decides the icon.
    val containingDirectory = psiFile.containingDirectory
    if (containingDirectory != null &&
        FlywayHelper.getFlywayConfigsForDirectory(containingDirectory).isNotEmpty()) {
      return FlywayIcons.Flyway
    }

    return null
  }
}
