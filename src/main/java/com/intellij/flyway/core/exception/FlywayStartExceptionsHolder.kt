/*
 * Project-level store holding one startup failure per data source URL. Storing a new info or
 * removing an existing one refreshes the Project View. A lookup returns the first stored info
 * whose isForFile accepts the file.
 */
package com.intellij.flyway.core.exception

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.treeStructure.ProjectViewUpdateCause

@Service(Service.Level.PROJECT)
class FlywayStartExceptionsHolder(val project: Project) {

  companion object {
    fun getInstance(project: Project): FlywayStartExceptionsHolder = project.service()
  }

  val exceptions: MutableMap<String, FlywayStartExceptionInfo> = mutableMapOf()

  fun addException(dataSourceUrl: String, exceptionInfo: FlywayStartExceptionInfo) {
    // put returns the previous value for the URL; if that equals the new info, nothing changed and
    // no refresh happens.
    if (exceptions.put(dataSourceUrl, exceptionInfo) != exceptionInfo) {
      ProjectView.getInstance(this.project).refresh(ProjectViewUpdateCause.PLUGIN_SPRING)
    }
  }

  fun clearException(dataSourceUrl: String) {
    if (exceptions.remove(dataSourceUrl) != null) {
      ProjectView.getInstance(this.project).refresh(ProjectViewUpdateCause.PLUGIN_SPRING)
    }
  }

  fun getExceptionForFile(file: PsiFile): FlywayStartExceptionInfo? {
    // When several infos match, the first in map iteration order wins, and mutableMapOf iterates
    // in insertion order.
    return exceptions.values.find { it.isForFile(file) }
  }

}
