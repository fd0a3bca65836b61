/*
 * Recognises Flyway's "Invalid versioned migration name format" startup error and matches it to
 * PSI files. instanceOf takes the file name from the message, keeps the whole message split into
 * lines, and builds one FilePattern per config. isForFile then accepts a file whose name is
 * exactly that name and whose directory lies in that config's locations.
 */
package com.intellij.flyway.core.exception

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

class FlywayFileStartExceptionInfo private constructor(private val text: String, private val filePatterns: List<FilePattern>) : FlywayStartExceptionInfo {
    companion object {
        /**
         * The lazy group stops at the first " (" on the same line, so the name excludes the text
         * in parentheses that follows.
         */
        private val pattern = Pattern.compile("Invalid versioned migration name format: ([^\\r\\n]+?) \\(")

        fun instanceOf(flywayConfigs: List<FlywayProjectConfigs>, text: String): FlywayFileStartExceptionInfo? {
            val matcher = pattern.matcher(text)
            if (!matcher.find()) {
                return null
            }
            val fileName = matcher.group(1) ?: return null
            val exceptionText = FlywayHelper.splitMessageToLines(text.trim())
            // One pattern per config lets the same name match under any module's locations; an
            // empty config list matches no file.
            val filePatterns = flywayConfigs.map { FilePattern(it.locations, fileName) }
            return FlywayFileStartExceptionInfo(exceptionText, filePatterns)
        }
    }

    override val exceptionText: String
        get() = text

    override fun isForFile(file: PsiFile): Boolean {
        return filePatterns.any {
            it.matches(file)
        }
    }

    private class FilePattern(val locations: String, val fileName: String) {
        fun matches(file: PsiFile): Boolean {
            // The comparison includes the extension and is case-sensitive.
            if (file.name != this.fileName) {
                return false
            }
            return FlywayHelper.isDirectoryInLocations(file.containingDirectory, locations)
        }
    }
}
