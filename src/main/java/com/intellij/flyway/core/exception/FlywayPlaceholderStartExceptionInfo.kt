/*
 * Recognises a Flyway startup error about a placeholder with no value and ties it to the SQL file
 * and line it names. instanceOf pulls the path, line number and placeholder name from the message.
 * isForFile compares that path with the PSI file, and exceptionText rebuilds a short message.
 */
package com.intellij.flyway.core.exception

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.util.regex.Pattern

class FlywayPlaceholderStartExceptionInfo private constructor(private val filePath: String, override val line: Int, private val placeholder: String) : FlywayStartExceptionInfo {
    override fun isForFile(file: PsiFile): Boolean {
        // In unit test mode only the bare file names are compared. Otherwise the file's full path
        // must end with the reported path, for example "/proj/db/V1__a.sql" ends with
        // "db/V1__a.sql".
        return if (ApplicationManager.getApplication().isUnitTestMode) {
            file.name == Path.of(filePath).fileName.toString()
        } else {
            file.virtualFile.path.endsWith(filePath)
        }
    }

    override val exceptionText: String
        get() = "No value provided for placeholder: $placeholder"

    companion object {
        /**
         * Without DOTALL, "." does not cross line breaks, so the placeholder message must follow
         * on the same line as the path.
         */
        private val pattern =
            Pattern.compile("Unable to parse statement in (?<path>[^\\r\\n]+?) at line (?<line>\\d+) col \\d+\\..*?No value provided for placeholder: \\$\\{(?<placeholder>[^}]+)}")

        fun instanceOf(text: String): FlywayPlaceholderStartExceptionInfo? {
            val matcher = pattern.matcher(text)
            if (!matcher.find()) {
                return null
            }
            val filePath = matcher.group(1) ?: return null
            // The group holds only digits, but a value too large for Int gives null and no
            // exception is built.
            val lineNumber = matcher.group(2)?.toIntOrNull() ?: return null
            val placeholder = matcher.group(3) ?: return null
            return FlywayPlaceholderStartExceptionInfo(filePath, lineNumber, placeholder)
        }
    }
}
