/*
 * Tests the SQL resolve extension, which lets a migration script see objects created by
 * lower-numbered scripts in the same folder. It also tests the script numbering that sets that
 * order.
 */
package com.intellij.flyway.core

import com.intellij.openapi.project.DumbService
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.impl.SqlResolveExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ResolveTest {
    @Test
    fun `names resolve to objects of lower-numbered scripts of the folder`() {
        // B2__base.sql is numbered 2, so V3 sees it; notes.sql carries no number.
        val project = project(
            "$MIGRATIONS/V1__users.sql" to "CREATE TABLE users (id INT);\n",
            "$MIGRATIONS/V2__orders.sql" to "CREATE TABLE orders (id INT, user_id INT REFERENCES users(id));\n",
            "$MIGRATIONS/B2__base.sql" to "CREATE TABLE base (id INT);\n",
            "$MIGRATIONS/V3__report.sql" to "SELECT * FROM users JOIN orders ON 1 = 1 JOIN base ON 1 = 1;\nSELECT * FROM later_table;\nSELECT * FROM a.b.users;\n",
            "$MIGRATIONS/V4__later.sql" to "CREATE TABLE later_table (id INT);\n",
            "$MIGRATIONS/R__views.sql" to "CREATE VIEW v AS SELECT * FROM later_table;\n",
            "$MIGRATIONS/notes.sql" to "SELECT * FROM users;\n")
        fun reference(file: String, name: String) = (project.psiFile("$MIGRATIONS/$file") as SqlFile).references.single { it.element.text == name }
        fun declaredIn(file: String, name: String) = reference(file, name).resolve()?.containingFile?.name

        assertEquals("V1__users.sql", declaredIn("V3__report.sql", "users"))
        assertEquals("B2__base.sql", declaredIn("V3__report.sql", "base"))
        // later_table comes from V4, above V3's number, so it stays unresolved.
        assertNull(declaredIn("V3__report.sql", "later_table"))
        // The repeatable script ranks above every versioned one, so it sees V4.
        assertEquals("V4__later.sql", declaredIn("R__views.sql", "later_table"))
        // A qualified name is never looked up through other scripts.
        assertNull(declaredIn("V3__report.sql", "a.b.users"))
        assertNull(declaredIn("notes.sql", "users"))

        val extension = SqlResolveExtension.EP_NAME.extensionList.single()
        // V3 is offered every lower-numbered script; sorting removes any order dependence.
        assertEquals(listOf("B2__base.sql", "V1__users.sql", "V2__orders.sql"), extension.getFilesToProcess(reference("V3__report.sql", "users")).map { it.name }.sorted())
        assertEquals(emptyList<SqlFile>(), extension.getFilesToProcess(reference("V3__report.sql", "a.b.users")))
        // In dumb mode nothing resolves through the extension, not even users.
        DumbService.getInstance(project).isDumb = true
        assertNull(declaredIn("V3__report.sql", "users"))
    }

    @Test
    fun `script numbers order the migrations`() {
        val config = FlywayProjectConfigs.getDefaultConfig(null)
        // Underscores become dots, a bare B counts as 1 and R ranks highest; a three-part version,
        // a missing separator or an unknown prefix gives null.
        val numbers = listOf("V1_2__init.sql", "V10__x.sql", "B3__base.sql", "B__base.sql", "R__views.sql", "V1_2_3__x.sql", "V1.sql", "X1__x.sql")
            .map(config::getScriptNumber)
        assertEquals(listOf(1.2, 10.0, 3.0, 1.0, Double.MAX_VALUE, null, null, null), numbers)
    }
}
