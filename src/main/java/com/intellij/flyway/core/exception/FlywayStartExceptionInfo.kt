/*
 * Common contract for parsed Flyway startup failures. The defaults suit infos built from a single
 * log text: they ask for no more log lines and report no line number. getExceptionInfo tries each
 * parser in a fixed order and returns the first match, or null.
 */
package com.intellij.flyway.core.exception

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiFile

sealed interface FlywayStartExceptionInfo {
  fun needMoreLogs(): Boolean = false

  fun addLogMessage(message: String) {}

  fun isForFile(file: PsiFile): Boolean

  val line: Int? get() = null

  val exceptionText: @NlsSafe String

  companion object {
    fun getExceptionInfo(flywayConfigs: List<FlywayProjectConfigs>, logText: String): FlywayStartExceptionInfo? {
      // Order decides ties: any text containing "SQL State  : " becomes a script info, even if it
      // also names a version.
      return FlywayScriptStartExceptionInfo.instanceOf(logText) ?:
             FlywayVersionStartExceptionInfo.instanceOf(flywayConfigs, logText) ?:
             FlywayFileStartExceptionInfo.instanceOf(flywayConfigs, logText) ?:
             FlywayRepeatableStartExceptionInfo.instanceOf(flywayConfigs, logText) ?:
             FlywayPlaceholderStartExceptionInfo.instanceOf(logText)
    }
  }
}
