/*
 * Turns Flyway console output into links to migration files. applyFilter tries three patterns in
 * turn: info table rows, migrate progress lines, then error messages. A handler that returns null
 * lets the next pattern be tried. Each handler works out a highlight range and either a built file
 * name (prefix, version, separator, description) or a path taken from the message. The file is
 * looked up through FilenameIndex only when navigation asks for it, and isMatchFlywayFileName
 * decides which indexed names count. The migration prefix is copied from the project's FlywayState
 * when the filter is created, while the separator is read from that state object on each use.
 */
package com.intellij.flyway.core.filter

import com.intellij.execution.filters.FileHyperlinkInfo
import com.intellij.execution.filters.Filter
import com.intellij.flyway.core.util.FlywayConfig
import com.intellij.flyway.core.util.FlywayState
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScopesCore
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher
import java.util.regex.Pattern

class FlywayConsoleFilter(val project: Project) : Filter {

    private val state: FlywayState = FlywayConfig.getInstance(project).getState()
    private val defaultPrefix: String? = state.flywayMigrationPrefix
    private val repeatablePrefix = "R"
    /**
     * Group 1 is the type letter, group 2 the version (digits and dots, may be empty) and group 3
     * the description cell; for example, "| Versioned | 1.2 | add users |" yields V, 1.2 and "add
     * users".
     */
    private val flywayInfoPattern = Pattern.compile("\\|\\s+?([VUR])\\w*?\\s+?\\|\\s+?([0-9.]*?)\\s+?\\|\\s+?([^\\n\\r]+?)\\s+?\\|")
    /**
     * Either group 2 holds the target version or group 4 holds a repeatable migration's
     * description; getMigrateFilter tells which matched by whether group 2 is empty.
     */
    private val flywayMigratePattern = Pattern.compile("(\" to version \"([0-9.]+?)[\"\\s])|(repeatable migration \"([^\\n\\r]+?)\")")
    /**
     * Nine alternatives, each an outer group around one capture, so the values sit in even groups
     * 2 to 18; getErrorFilter reads them by these numbers, so inserting an alternative shifts
     * every later group.
     */
    private val flywayErrorPattern = Pattern.compile(
            "(for migration version ([0-9][0-9._]*)$)|" +
            "(failed migration to version ([0-9][0-9._]*)\\s+?)|" +
            "(failed repeatable migration: ([^\\n\\r]+?)\\. Please)|" +
            "(Detected resolved migration not applied to database: ([0-9][0-9._]*)\\.)|" +
            "(Found more than one migration with version ([0-9][0-9._]*))|" +
            "(Unable to parse statement in ([^\\r\\n]+?) at line \\d+ col \\d+\\..*?)|" +
            "(Location   : ([^\\r\\n]+?\\.sql) )|" +
            "(: (?:Migration|Script) ([^\\r\\n]+?) failed)|" +
            "(Invalid versioned migration name format: ([^\\r\\n]+?) \\()")

    /**
     * Any exception from matching or offset arithmetic yields no link rather than breaking the
     * console.
     */
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        try {
            var result = processFilterPattern(flywayInfoPattern, line) { getInfoFilter(it, entireLength, line) }
            if (result == null) {
                result = processFilterPattern(flywayMigratePattern, line) { getMigrateFilter(it, entireLength, line) }
                if (result == null) {
                    result = processFilterPattern(flywayErrorPattern, line) { getErrorFilter(it, entireLength, line) }
                }
            }
            return result
        }
        catch (t: Throwable) {
            return null
        }
    }

    private fun processFilterPattern(pattern: Pattern, line: String, action: (Matcher) -> Filter.Result?): Filter.Result? {
        // Uses find, so only the first match anywhere in the line is turned into a link.
        val matcher = pattern.matcher(line)
        if (matcher.find()) {
            return action(matcher)
        }
        return null
    }

    private fun getInfoFilter(matcher: Matcher, entireLength: Int, line: String): Filter.Result? {
        val prefix = matcher.group(1) ?: return null
        val version = matcher.group(2) ?: ""
        val description = (matcher.group(3) ?: "").trim()
        // Because && binds tighter than ||, this skips repeatable rows without a description and
        // versioned rows without a version; rows with any other letter, such as U, reach the else
        // branch below.
        if (prefix == repeatablePrefix && description.isEmpty() || prefix == defaultPrefix && version.isEmpty()) {
            return null
        }
        // entireLength is the console offset just past this line, so subtracting the line length
        // gives the line's start; for example, 500 - 40 = 460, to which the line-relative matcher
        // offsets are added.
        val startLineIdx = entireLength - line.length
        var highlightStartOffset = 0
        var highlightEndOffset = 0
        when (prefix) {
            defaultPrefix -> {
                highlightStartOffset = startLineIdx + matcher.start(2)
                highlightEndOffset = startLineIdx + matcher.end(2)
            }
            repeatablePrefix -> {
                highlightStartOffset = startLineIdx + matcher.start(3)
                highlightEndOffset = startLineIdx + matcher.end(3)
            }
            else -> return null
        }
        // With separator "__", prefix V, version 1.2 and description "add users" give the name
        // "V1.2__add_users".
        return Filter.Result(highlightStartOffset, highlightEndOffset,
                VirtualFileHyperlinkInfo(getCorrectFileName(prefix, version, description)))
    }

    // Highlights the migrated version, or the description of a repeatable migration, in migrate output.
    private fun getMigrateFilter(matcher: Matcher, entireLength: Int, line: String): Filter.Result? {
        val version = matcher.group(2) ?: ""
        val description = matcher.group(4) ?: ""
        // If defaultPrefix is null, its string "null" does not equal it, so the when below falls
        // to else and no link is made.
        val prefix = if (version.isEmpty()) repeatablePrefix else defaultPrefix.toString()
        val startLineIdx = entireLength - line.length
        var highlightStartOffset = 0
        var highlightEndOffset = 0
        when (prefix) {
            defaultPrefix -> {
                highlightStartOffset = startLineIdx + matcher.start(2)
                // When the version follows a quote, the highlight can extend past the captured
                // digits. For `to version "1 - init"\n` it ends at line.length - 2, just before
                // the closing quote. If the line contains `" failed!`, it ends at that text.
                // Otherwise it ends with group 2.
                highlightEndOffset = startLineIdx + when {
                    (line[matcher.start(2) - 1] == '"' && line.endsWith("\"\n")) ->
                        line.length - 2
                    (line[matcher.start(2) - 1] == '"' && line.contains("\" failed!")) ->
                        line.indexOf("\" failed!")
                    else -> matcher.end(2)
                }
            }
            repeatablePrefix -> {
                highlightStartOffset = startLineIdx + matcher.start(4)
                highlightEndOffset = startLineIdx + matcher.end(4)
            }
            else -> return null
        }
        // For versioned lines the description is empty, giving names like "V1__", so the lookup
        // relies on prefix, version and separator alone.
        return Filter.Result(highlightStartOffset, highlightEndOffset,
                VirtualFileHyperlinkInfo(getCorrectFileName(prefix, version, description)))
    }

    private fun getErrorFilter(matcher: Matcher, entireLength: Int, line: String): Filter.Result? {
        val startLineIdx = entireLength - line.length

        var highlightStartOffset = 0
        var highlightEndOffset = 0
        // Only one alternative of the error pattern can match, so exactly one of these is
        // non-null; the when checks them in pattern order.
        val version1 = matcher.group(2)
        val version2 = matcher.group(4)
        val description = matcher.group(6)
        val version3 = matcher.group(8)
        val version4 = matcher.group(10)
        val placeHolderOwner = matcher.group(12)
        val location = matcher.group(14)
        val script = matcher.group(16)
        val migrationName = matcher.group(18)
        val fileName: String
        var filePath: String? = null
        when {
            version1 != null -> {
                // Subtracting 8 pulls the highlight back over the preceding "version " text, which
                // is eight characters.
                highlightStartOffset = startLineIdx + matcher.start(2) - 8
                highlightEndOffset = startLineIdx + matcher.end(2)
                fileName = getCorrectFileName(defaultPrefix.toString(), version1, "")
            }
            version2 != null -> {
                highlightStartOffset = startLineIdx + matcher.start(4)
                highlightEndOffset = startLineIdx + matcher.end(4)
                fileName = getCorrectFileName(defaultPrefix.toString(), version2, "")
            }
            description != null -> {
                highlightStartOffset = startLineIdx + matcher.start(6)
                highlightEndOffset = startLineIdx + matcher.end(6)
                fileName = getCorrectFileName(repeatablePrefix, "", description)
            }
            version3 != null -> {
                highlightStartOffset = startLineIdx + matcher.start(8)
                highlightEndOffset = startLineIdx + matcher.end(8)
                fileName = getCorrectFileName(defaultPrefix.toString(), version3, "")
            }
            version4 != null -> {
                // Same eight-character extension back over "version " as in the first branch.
                highlightStartOffset = startLineIdx + matcher.start(10) - 8
                highlightEndOffset = startLineIdx + matcher.end(10)
                fileName = getCorrectFileName(defaultPrefix.toString(), version4, "")
            }
            placeHolderOwner != null -> {
                highlightStartOffset = startLineIdx + matcher.start(12)
                highlightEndOffset = startLineIdx + matcher.end(12)
                // For path-bearing messages the link keeps the whole captured text as filePath, so
                // lookup requires a file whose path ends with it, and the last element serves as
                // the name to search for.
                fileName = Path.of(placeHolderOwner).fileName.toString()
                filePath = placeHolderOwner
            }
            location != null -> {
                highlightStartOffset = startLineIdx + matcher.start(14)
                highlightEndOffset = startLineIdx + matcher.end(14)
                fileName = Path.of(location).fileName.toString()
                filePath = location
            }
            script != null -> {
                highlightStartOffset = startLineIdx + matcher.start(16)
                highlightEndOffset = startLineIdx + matcher.end(16)
                fileName = script
                filePath = script
            }
            migrationName != null -> {
                highlightStartOffset = startLineIdx + matcher.start(18)
                highlightEndOffset = startLineIdx + matcher.end(18)
                fileName = migrationName
                filePath = migrationName
            }
            else -> return null
        }
        return Filter.Result(highlightStartOffset, highlightEndOffset,
                VirtualFileHyperlinkInfo(fileName, filePath))
    }

    /**
     * Walks every file name in the production scope's index. For the first name accepted by
     * isMatchFlywayFileName, it checks the files with that name and keeps the first whose path
     * ends with filePath, or any file if there is no path. Returning false stops the walk. The
     * AtomicReference only carries the result out of the lambda. The result is null when nothing
     * matches.
     */
    private fun getVirtualMigrationFile(fileName: String, filePath: String?): VirtualFile? {
        val filePathNio = filePath?.let { Path.of(it) }
        val searchScope = GlobalSearchScopesCore.projectProductionScope(project)
        val foundNavigateFile = AtomicReference<VirtualFile>()
        FilenameIndex.processAllFileNames({ name ->
            if (isMatchFlywayFileName(name, fileName)) {
                for (file in FilenameIndex.getVirtualFilesByName(name, searchScope)) {
                    // Path.endsWith compares whole name elements, so "db/V1__a.sql" matches
                    // ".../db/V1__a.sql" but not ".../xdb/V1__a.sql".
                    if (filePathNio == null || file.toNioPath().endsWith(filePathNio)) {
                        foundNavigateFile.set(file)
                        return@processAllFileNames false
                    }
                }
            }
            true
        }, searchScope, null)
        return foundNavigateFile.get()
    }

    private fun isMatchFlywayFileName(name: String, fileName: String): Boolean {
        // such file name requirements are already clear in the moment of match as migration script:
        // - it starts with expected flyway prefix;
        // - it ends with .sql or .java in case of java based migration;
        // - it has flyway migration separator (e.g. '__');
        val migrationSeparator = state.flywayMigrationSeparator
        // Only the first character is treated as the prefix and compared with the configured one.
        val prefix = fileName[0].toString()
        if (prefix != defaultPrefix && prefix != repeatablePrefix) {
            return false
        }
        if (!name.endsWith(".sql", true) && !name.endsWith(".java", true)) {
            return false
        }
        // Takes the text between the prefix and the first separator; "V1.2__" with separator "__"
        // gives "1.2", while "R__view" gives an empty version.
        val currVersion = fileName.substringAfter(prefix, "")
                .substringBefore(migrationSeparator.toString(), "")
        if (currVersion.isNotEmpty()) {
            // Accepts a case-insensitive match on the whole built name. It also accepts
            // case-sensitive spellings of the same version: dots as underscores, or with an extra
            // ".0" or "_0". So "V1.2__" matches "V1_2__add.sql" and "V1.2.0__add.sql".
            return name.startsWith(fileName, true) ||
                    name.startsWith(prefix, false) &&
                    (name.startsWith(prefix + currVersion.replace('.', '_') + migrationSeparator, false) ||
                     name.startsWith(prefix + currVersion + ".0" + migrationSeparator, false) ||
                     name.startsWith(prefix + currVersion.replace('.', '_') + "_0" + migrationSeparator, false))
        }
        // Repeatable and unversioned names must start with the full built name, ignoring case;
        // "R__add_view" matches "R__add_view.sql".
        return name.startsWith(fileName, true)
    }

    private fun getCorrectFileName(prefix: String, version: String, description: String): String {
        return (prefix + version +
                state.flywayMigrationSeparator +
                description.replace(" ", "_"))
    }

    /**
     * Holds only the name and optional path; the index search is deferred until a descriptor is
     * requested.
     */
    private inner class VirtualFileHyperlinkInfo(
            val fileName: String, val filePath: String? = null)
            : FileHyperlinkInfo {

        /**
         * The project argument is not used; the lookup uses the filter's own project, and nothing
         * happens when no file is found.
         */
        override fun navigate(project: Project) {
            val descriptor = getDescriptor()
            descriptor?.navigate(true)
        }

        override fun getDescriptor(): OpenFileDescriptor? {
            // Each call runs a fresh index search; results are not cached.
            val file = getVirtualMigrationFile(fileName, filePath)
            return if (file == null) null else OpenFileDescriptor(this@FlywayConsoleFilter.project, file)
        }
    }
}
