/*
 * Tests the console filters that link Flyway output to migration files and colour info table
 * states. One test runs the sample application as a real process and inspects what the filters
 * gave each line; the others feed single lines straight to every default filter. A test-resources
 * copy of V2__broken.sql shares a name with the main script, so links must pick the configured
 * folder.
 */
package com.intellij.flyway.core

import com.intellij.execution.ConsoleView
import com.intellij.execution.ExecutionManager
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.FileHyperlinkInfo
import com.intellij.execution.filters.Filter
import com.intellij.flyway.core.util.FlywayConfig
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConsoleTest {
    /**
     * V2__broken.sql fails on its second statement, which leaves 1 and 1.1 as Success, 2 as Failed
     * and the repeatable script as Pending.
     */
    private fun migrations() = arrayOf(
        "$MIGRATIONS/V1__create_users.sql" to "CREATE TABLE users (id INT);\n",
        "$MIGRATIONS/V1_1__add_orders.sql" to "CREATE TABLE orders (id INT);\n",
        "$MIGRATIONS/V2__broken.sql" to "CREATE TABLE ok (id INT);\nINSERT INTO nope VALUES (1);\n",
        "$MIGRATIONS/R__refresh_views.sql" to "CREATE VIEW v AS SELECT * FROM users;\n",
        "src/test/resources/db/migration/V2__broken.sql" to "SELECT 1;\n")

    /**
     * Takes the results of the first console line that contains linePart, and throws if no line
     * does.
     */
    private fun ConsoleView.results(linePart: String) = lines.first { linePart in it.first }.second

    /** The highlighted text of each result, with the project path of the file that a link opens, or the colour. */
    private fun ConsoleView.describe(linePart: String, project: Project) = results(linePart).map { it.describe(text, project) }

    /**
     * Gives the highlighted text, then " -> " and either the project-relative file of a link or
     * the colour in lowercase hex without alpha, e.g. "Success -> 59a869".
     */
    private fun Filter.Result.describe(text: CharSequence, project: Project): String {
        val target = (hyperlinkInfo as? FileHyperlinkInfo)?.getDescriptor()?.file?.let { project.baseDir.toNioPath().relativize(it.toNioPath()).toString() }
        return text.substring(highlightStartOffset, highlightEndOffset) + " -> " + (target ?: highlightAttributes?.foregroundColor?.rgb?.and(0xFFFFFF)?.toString(16))
    }

    /**
     * Collects every provider's default filters and returns the first non-null result;
     * entireLength equals the line length, so offsets count from the line's own start.
     */
    private fun filter(project: Project, line: String) =
        ConsoleFilterProvider.EP_NAME.extensionList.flatMap { it.getDefaultFilters(project).asList() }.firstNotNullOfOrNull { it.applyFilter(line, line.length) }

    @Test
    fun `links and colours in real flyway output`() {
        val project = project(*migrations())
        // Without a registered provider the project gets no console filters at all, as the last
        // test shows.
        project.withFlyway("jdbc:h2:./target/db")
        val console = ExecutionManager.getInstance(project).execute("migrate", flyway("jdbc:h2:./target/db", "migrate"))

        // Version and description form one link, "1.1 - add orders", to V1_1__add_orders.sql: the
        // dot in the version matches the underscore in the file name.
        assertEquals(listOf("1.1 - add orders -> $MIGRATIONS/V1_1__add_orders.sql"), console.describe("to version \"1.1", project))
        // An info row gets two results, the version link first and the state colour second.
        assertEquals(listOf("1.1 -> $MIGRATIONS/V1_1__add_orders.sql", "Success -> 59a869"), console.describe("| 1.1 ", project))
        // A repeatable row has no version, so its link covers the description.
        assertEquals(listOf("refresh views -> $MIGRATIONS/R__refresh_views.sql", "Pending -> d9a343"), console.describe("| Repeatable", project))
        assertEquals("Failed -> e05555", console.describe("| 2 ", project)[1])
        // The classpath-relative path links to the main folder's file, not to the test-resources
        // file of the same name.
        assertEquals(listOf("db/migration/V2__broken.sql -> $MIGRATIONS/V2__broken.sql"), console.describe("Location   :", project))
        assertEquals(emptyList<Filter.Result>(), console.results("Environment"))
        // The header row's first cell, Category, fails the pattern's leading [VUR] cell, and the
        // row names no migration.
        assertEquals(emptyList<Filter.Result>(), console.results("| Category"))

        // Following the link opens exactly that file in the editor.
        console.results("Location   :").single().hyperlinkInfo!!.navigate(project)
        assertEquals(project.baseDir.findFileByRelativePath("$MIGRATIONS/V2__broken.sql"), FileEditorManager.getInstance(project).openedFiles.single())
    }

    @Test
    fun `error lines link their migration files`() {
        // V3x.sql has a malformed name, V4_0__later.sql is named by version 4 alone, and
        // V9__test_only.sql lies outside the configured locations.
        val project = project(*migrations(), "$MIGRATIONS/V3x.sql" to "", "$MIGRATIONS/V4_0__later.sql" to "", "src/test/resources/db/migration/V9__test_only.sql" to "")
        project.withFlyway("jdbc:h2:mem:errors")
        // Each line maps to the expected highlighted text and file; "4" finding V4_0__later.sql
        // shows that trailing zero parts need not appear in the message.
        val lines = mapOf(
            "Migration checksum mismatch for migration version 1.1\n" to "version 1.1" to "V1_1__add_orders.sql",
            "Detected failed migration to version 2 (broken).\n" to "2" to "V2__broken.sql",
            "Detected failed repeatable migration: refresh views. Please remove any half-completed changes\n" to "refresh views" to "R__refresh_views.sql",
            "Detected resolved migration not applied to database: 4.\n" to "4" to "V4_0__later.sql",
            "Found more than one migration with version 1\n" to "version 1" to "V1__create_users.sql",
            "FlywayException: Unable to parse statement in db/migration/V2__broken.sql at line 1 col 1. See x\n" to "db/migration/V2__broken.sql" to "V2__broken.sql",
            "FlywayMigrateException: Migration V1_1__add_orders.sql failed\n" to "V1_1__add_orders.sql" to "V1_1__add_orders.sql",
            "Invalid versioned migration name format: V3x.sql (could not recognise version number 3x)\n" to "V3x.sql" to "V3x.sql",
        )
        for ((lineAndLink, file) in lines) {
            val (line, link) = lineAndLink
            val result = filter(project, line)!!
            // The line itself is the assertion message, so a failure names the case.
            assertEquals(link, line.substring(result.highlightStartOffset, result.highlightEndOffset), line)
            assertEquals(project.baseDir.findFileByRelativePath("$MIGRATIONS/$file"), (result.hyperlinkInfo as FileHyperlinkInfo).getDescriptor()!!.file, line)
        }
        // Version 9 exists only under test resources, so a link is still made, but its descriptor
        // is null.
        assertNull((filter(project, "Detected resolved migration not applied to database: 9.\n")!!.hyperlinkInfo as FileHyperlinkInfo).getDescriptor())
        // A line that names no migration gets no result from any filter.
        assertNull(filter(project, "INFO: Successfully validated 5 migrations\n"))
    }

    @Test
    fun `flyway support, forced support and the file name settings`() {
        // Two scripts for version 2, one with the default V and __ naming, one with M and --.
        val project = project("$MIGRATIONS/V2__add_orders.sql" to "", "$MIGRATIONS/M2--add_orders.sql" to "")
        // No provider is registered yet, so no provider gives any filter.
        assertEquals(0, ConsoleFilterProvider.EP_NAME.extensionList.sumOf { it.getDefaultFilters(project).size })

        val state = FlywayConfig.getInstance(project).state
        // Forcing support makes the filters available without any provider.
        state.useFlywayForce = true
        val line = "INFO: Migrating schema \"PUBLIC\" to version \"2 - add orders\"\n"
        // With the default prefix and separator, "2 - add orders" resolves to V2__add_orders.sql.
        assertEquals(project.baseDir.findFileByRelativePath("$MIGRATIONS/V2__add_orders.sql"), (filter(project, line)!!.hyperlinkInfo as FileHyperlinkInfo).getDescriptor()!!.file)

        // filter fetches the filters anew on each call, so the changed settings take effect at
        // once and the same line resolves to M2--add_orders.sql.
        state.flywayMigrationPrefix = "M"
        state.flywayMigrationSeparator = "--"
        assertEquals(project.baseDir.findFileByRelativePath("$MIGRATIONS/M2--add_orders.sql"), (filter(project, line)!!.hyperlinkInfo as FileHyperlinkInfo).getDescriptor()!!.file)
    }
}
