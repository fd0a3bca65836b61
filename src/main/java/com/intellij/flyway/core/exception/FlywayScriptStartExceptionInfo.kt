/*
 * Parses a Flyway SQL script failure that arrives as log chunks, filling in the error message,
 * script location and line number one log line at a time. Chunks are buffered until a newline
 * arrives, and only lines beginning with the Message, Location or Line labels set a field.
 * needMoreLogs stays true until message, location and line are all set. After that, isForFile
 * picks the editor file by name and path suffix.
 */
package com.intellij.flyway.core.exception

import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiFile
import com.intellij.util.PathUtil
import java.nio.file.Path

class FlywayScriptStartExceptionInfo private constructor() : FlywayStartExceptionInfo {
  private var message: String? = null
  private var location: String? = null
  private var fileName: String? = null
  private var myLine: Int? = null
  private var incompleteString: String? = null

  override fun needMoreLogs(): Boolean = message == null || location == null || myLine == null

  override fun addLogMessage(message: String) {
    val string = (incompleteString?.plus(message) ?: message)
    // keep collecting chunks until a whole line is available
    if (!string.endsWith("\n")) {
      incompleteString = string
      return
    }
    incompleteString = null
    if (string.startsWith("Message    : ")) {
      // For "Message    : ERROR: syntax error\n" this keeps "syntax error"; substringAfter cuts
      // only at the first ": ".
      val exceptionMessage = string.substringAfter(": ").removePrefix("ERROR:").trim()
      this.message = FlywayHelper.splitMessageToLines(exceptionMessage)
    }
    else if (string.startsWith("Location   : ")) {
      // "Location   : db/V1__a.sql (filesystem)" yields "db/V1__a.sql": the text after ".sql " is
      // dropped and the extension added back.
      this.location =
        PathUtil.toSystemIndependentName(string.substringAfter(": ").substringBefore(".sql ").trim() + ".sql")
      this.fileName = Path.of(location!!).fileName.toString()
    }
    else if (string.startsWith("Line       : ")) {
      this.myLine = string.substringAfter(": ").trim().toIntOrNull()
    }
  }

  override fun isForFile(file: PsiFile): Boolean {
    if (location == null) return false
    if (file.name != fileName) return false
    // In unit-test mode, a matching file name is enough and the path suffix is not checked.
    if (ApplicationManager.getApplication().isUnitTestMode) return true
    return PathUtil.toSystemIndependentName(file.virtualFile.path).endsWith(location!!)
  }

  override val line: Int? get() = myLine

  override val exceptionText: @NlsSafe String
    get() = message!!

  companion object {
    fun instanceOf(text: String): FlywayScriptStartExceptionInfo? {
      if (text.contains("SQL State  : ")) return FlywayScriptStartExceptionInfo()
      return null
    }
  }
}
