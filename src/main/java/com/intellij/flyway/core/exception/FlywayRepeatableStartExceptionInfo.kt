/*
 * Recognises Flyway's "failed repeatable migration" startup error and matches it to repeatable
 * script files. instanceOf takes the migration description, turns it into an expected file name
 * for each config, and keeps the message split into lines. isForFile accepts a file whose name
 * without its extension equals one of those names and whose directory lies in that config's
 * locations.
 */
package com.intellij.flyway.core.exception

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

class FlywayRepeatableStartExceptionInfo private constructor(private val text: String, private val filePatterns: List<FilePattern>) : FlywayStartExceptionInfo {
    companion object {
        /**
         * Group 2 is the description, and the lazy match ends at the first ".", so a description
         * that contains a dot is cut short there.
         */
        private val pattern = Pattern.compile("(failed repeatable migration: ([^\\n\\r]+?)\\.)")

        fun instanceOf(flywayConfigs: List<FlywayProjectConfigs>, text: String): FlywayRepeatableStartExceptionInfo? {
            val matcher = pattern.matcher(text)
            if (!matcher.find()) {
                return null
            }
            val fileDescription = matcher.group(2) ?: return null
            val exceptionText = FlywayHelper.splitMessageToLines(text.trim())
            // Rebuilds the file name without extension, e.g. "R" + "__" + "refresh views" gives
            // "R__refresh_views".
            val filePatterns = flywayConfigs.map { FilePattern(it.locations, FlywayProjectConfigs.DEFAULT_REPEATABLE_FILE_PREFIX + it.fileSeparator + fileDescription.replace(" ", "_")) }
            return FlywayRepeatableStartExceptionInfo(exceptionText, filePatterns)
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
            // Drops only the last extension, so "R__refresh_views.sql" becomes "R__refresh_views";
            // a name with no dot is kept whole.
            val psiFileName = file.name.substringBeforeLast(".")
            if (psiFileName != this.fileName) {
                return false
            }
            return FlywayHelper.isDirectoryInLocations(file.containingDirectory, locations)
        }
    }
}
