/*
 * Recognizes Flyway errors that name a migration version and ties them to migration files in the
 * configured locations. instanceOf takes the version from whichever of four phrasings matched. It
 * builds one FilePattern per config, combining that version with the config's prefix, separator
 * and locations. isForFile accepts a file when any pattern matches both its name and its
 * containing directory. The whole log text, split into lines, becomes the exception text.
 */
package com.intellij.flyway.core.exception

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

/**
 * Groups 2, 4, 6 and 8 hold the version for the four phrasings; the first phrasing needs the
 * version at the end of the input.
 */
private val pattern =
  Pattern.compile("(for migration version ([0-9][0-9._]*)\$)|(failed migration to version ([0-9][0-9._]*)\\s+?)|(Detected resolved migration not applied to database: ([0-9][0-9._]*).)|(Found more than one migration with version ([0-9][0-9._]*))")

class FlywayVersionStartExceptionInfo private constructor(private val text: String,
                                                          private val filePatterns: List<FilePattern>)
  : FlywayStartExceptionInfo {
  private class FilePattern(val locations: String,
                            val filePrefix: String,
                            val version: String,
                            val fileSeparator: String) {
    fun matches(file: PsiFile) : Boolean {
      val fileName = file.name
      // Quick rejection before the four name variants are built.
      if (!fileName.startsWith(filePrefix)) return false
      // the version may be written with '.' or '_' and with an optional trailing zero
      if (fileName.startsWith(filePrefix + version + fileSeparator) ||
          fileName.startsWith(filePrefix + version.replace(".", "_") + fileSeparator)  ||
          fileName.startsWith(filePrefix + version + ".0" + fileSeparator) ||
          fileName.startsWith(filePrefix + version.replace(".", "_") + "_0" + fileSeparator)) {
        // A name match alone is not enough; the file's directory must also lie in this config's
        // locations.
        return FlywayHelper.isDirectoryInLocations(file.containingDirectory, locations)
      }
      return false
    }
  }

  override fun isForFile(file: PsiFile): Boolean = filePatterns.any { it.matches(file) }

  override val exceptionText: String get() = text

  companion object {
    fun instanceOf(flywayConfigs: List<FlywayProjectConfigs>, text: String): FlywayVersionStartExceptionInfo? {
      val matcher = pattern.matcher(text)
      if (!matcher.find()) return null
      // Only the group of the phrasing that matched holds a value.
      val version = matcher.group(2) ?: matcher.group(4) ?: matcher.group(6) ?: matcher.group(8)
      version ?: return null
      val exceptionText = FlywayHelper.splitMessageToLines(text.trim())
      // With no configs there are no patterns, so isForFile is false for every file.
      val filePatterns = flywayConfigs.map {
        FilePattern(it.locations, it.filePrefix, version, it.fileSeparator)
      }
      return FlywayVersionStartExceptionInfo(exceptionText, filePatterns)
    }
  }
}
