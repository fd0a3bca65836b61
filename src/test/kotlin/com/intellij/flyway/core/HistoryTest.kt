/*
 * Tests how the plug-in reads Flyway's schema history from a connected data source and shows each
 * script's state as icons and folder labels. Each test builds a project, lets Flyway migrate an
 * in-memory H2 database, adds the data source, registers its config, then connects and waits for
 * background work. The cases cover when history is read again, which sources qualify, how success
 * values parse, and which provider answers first.
 */
package com.intellij.flyway.core

import com.intellij.database.console.JdbcConsole
import com.intellij.database.dataSource.DatabaseConnectionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.history.FlywayScriptState.ERROR
import com.intellij.flyway.core.history.FlywayScriptState.NOT_RUN
import com.intellij.flyway.core.history.FlywayScriptState.SUCCESS
import com.intellij.flyway.core.history.FlywayScriptState.UNKNOWN
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.ide.FileIconProvider
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import org.flywaydb.core.Flyway
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.sql.DriverManager

class HistoryTest {
    /**
     * V2 fails, so Flyway stops there and V3 gets no history row; console.sql is there for a JDBC
     * console.
     */
    private val files = arrayOf(
        "$MIGRATIONS/V1__a.sql" to "CREATE TABLE a (id INT);\n",
        "$MIGRATIONS/V2__broken.sql" to "INSERT INTO nope VALUES (1);\n",
        "$MIGRATIONS/V3__c.sql" to "CREATE TABLE c (id INT);\n",
        "console.sql" to "")

    /** A project whose migrations Flyway ran on an H2 database (V2 fails, so V3 is not run), with that data source. */
    private fun migrated(name: String, change: (FlywayProjectConfigs) -> FlywayProjectConfigs = { it }): Pair<Project, LocalDataSource> {
        val project = project(*files)
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after Flyway's connection closes,
        // so the later connection sees its history.
        val dataSource = LocalDataSource("my db", name, "jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1")
        // The V2 failure is expected; runCatching lets setup go on, and the filesystem location
        // avoids any classpath setup.
        runCatching { Flyway.configure().dataSource(dataSource.url, null, null).locations("filesystem:${project.baseDir.path}/$MIGRATIONS").load().migrate() }
        DbPsiFacade.getInstance(project).dataSources += dataSource
        // The config is tied to uniqueId, which equals the name passed in, so states can be looked
        // up by that name.
        project.withFlyway(dataSource.url, dataSource.uniqueId, change)
        return project to dataSource
    }

    private fun connect(project: Project, dataSource: LocalDataSource) {
        DatabaseConnectionManager.connect(project, dataSource)
        // History is read off the calling thread; waiting makes the states below settled.
        AppExecutorUtil.waitForBackgroundTasks()
    }

    /**
     * Looks each script up by file name for one data source id.
     */
    private fun Project.states(dataSourceId: String, vararg scripts: String) = scripts.map { FlywayHistoryStateService.getInstance(this).getScriptState(it, dataSourceId) }

    /**
     * Only V-named nodes, so the folder and console.sql are left out; order follows the project
     * view.
     */
    private fun Project.sqlIcons() = ProjectView.getInstance(this).nodes.filter { it.value.name.startsWith("V") }.map { it.presentation.getIcon() }

    @Test
    fun `history states of the scripts, shown as icons`() {
        val (project, dataSource) = migrated("states")
        // Before any connection the state is unknown, even though Flyway has already run.
        assertEquals(listOf(UNKNOWN), project.states("states", "V1__a.sql"))
        connect(project, dataSource)
        // V3 has no history row, hence NOT_RUN, which shows as the plain Flyway icon.
        assertEquals(listOf(SUCCESS, ERROR, NOT_RUN), project.states("states", "V1__a.sql", "V2__broken.sql", "V3__c.sql"))
        assertEquals(listOf(FlywayHelper.successIcon, FlywayHelper.errorIcon, FlywayIcons.Flyway), project.sqlIcons())
        val file = project.baseDir.findFileByRelativePath("$MIGRATIONS/V1__a.sql")!!
        // The file icon provider gives the same success icon outside the project view.
        assertEquals(FlywayHelper.successIcon, FileIconProvider.EP_NAME.extensionList.firstNotNullOf { it.getIcon(file, 0, project) })

        // An inactive config leaves all three scripts with the plain Flyway icon.
        val (inactive, inactiveSource) = migrated("inactive") { it.copy(isActive = false) }
        connect(inactive, inactiveSource)
        assertEquals(List(3) { FlywayIcons.Flyway }, inactive.sqlIcons())
    }

    @Test
    fun `history read on the first connection, after a model change and after console statements on the history table`() {
        val (project, dataSource) = migrated("refresh")
        connect(project, dataSource)
        val jdbc = DriverManager.getConnection(dataSource.url).createStatement()
        jdbc.execute("DELETE FROM \"flyway_schema_history\" WHERE \"version\" = '1'")
        // Connecting again alone does not read history again, so the deleted V1 row still reads
        // SUCCESS.
        connect(project, dataSource)
        assertEquals(listOf(SUCCESS), project.states("refresh", "V1__a.sql"))
        // A model change makes the next connection read the history again, and V1 becomes NOT_RUN.
        dataSource.model.fireModified(mutableSetOf())
        connect(project, dataSource)
        assertEquals(listOf(NOT_RUN), project.states("refresh", "V1__a.sql"))

        val console = JdbcConsole(project, project.baseDir.findFileByRelativePath("console.sql")!!, dataSource)
        jdbc.execute("DELETE FROM \"flyway_schema_history\" WHERE \"version\" = '2'")
        // A statement that doesn't touch the history table keeps V2's ERROR although its row is
        // gone.
        console.execute("SELECT 1")
        AppExecutorUtil.waitForBackgroundTasks()
        assertEquals(listOf(ERROR), project.states("refresh", "V2__broken.sql"))
        // A statement that names the history table reads the history again, which finds V2's row
        // missing.
        console.execute("SELECT * FROM \"flyway_schema_history\"")
        AppExecutorUtil.waitForBackgroundTasks()
        assertEquals(listOf(NOT_RUN), project.states("refresh", "V2__broken.sql"))
    }

    @Test
    fun `history is read only from an auto-synchronized data source`() {
        val (project, dataSource) = migrated("guard")
        // With auto-synchronize off, connecting reads no history at all.
        dataSource.isAutoSynchronize = false
        connect(project, dataSource)
        assertEquals(listOf(UNKNOWN), project.states("guard", "V1__a.sql"))
    }

    @Test
    fun `history rows count true, t, TRUE and 1 as success, read with the quotes of the Dbms`() {
        // MARIADB_URL names a MariaDB database on this machine (.ci/run starts one), whose identifiers take backticks.
        for (url in listOfNotNull("jdbc:h2:mem:rows;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", System.getenv("MARIADB_URL"))) {
            // The table is rebuilt on each pass, so every database starts from the same six rows.
            DriverManager.getConnection(url).createStatement().use {
                it.execute("DROP TABLE IF EXISTS hist")
                it.execute("CREATE TABLE hist (script VARCHAR(20), success VARCHAR(5))")
                // 'f' and 'yes' are the two values that must not count as success.
                it.execute("INSERT INTO hist VALUES ('V1__a_b.sql', 't'), ('V2.sql', 'true'), ('V3.sql', 'TRUE'), ('V4.sql', '1'), ('V5.sql', 'f'), ('V6.sql', 'yes')")
            }
            val project = project()
            val dataSource = LocalDataSource("my db", "rows", url)
            DbPsiFacade.getInstance(project).dataSources += dataSource
            // The config's table is renamed to hist, so the plug-in reads these rows instead of
            // Flyway's own table.
            project.withFlyway(url, "rows") { it.copy(table = "hist") }
            connect(project, dataSource)
            // Four successes then two errors; the URL is the failure message, so a failing
            // database is named.
            assertEquals(List(4) { SUCCESS } + ERROR + ERROR, project.states("rows", "V1__a_b.sql", "V2.sql", "V3.sql", "V4.sql", "V5.sql", "V6.sql"), url)
        }
    }

    @Test
    fun `a migration folder shows the name of its data source`() {
        // Builds a fresh project on each call, so the three cases don't share data sources.
        fun folderText(dataSourceId: String, isActive: Boolean): List<Pair<String, SimpleTextAttributes>> {
            val project = project("$MIGRATIONS/V1__a.sql" to "")
            DbPsiFacade.getInstance(project).dataSources += LocalDataSource("my db", "ds", "jdbc:h2:mem:x")
            project.withFlyway("jdbc:h2:mem:x", dataSourceId) { it.copy(isActive = isActive) }
            return ProjectView.getInstance(project).nodes.single { it.value.name == "migration" }.presentation.coloredText
        }
        // An active config whose data source exists appends that source's name in grey small text.
        assertEquals(listOf("migration" to SimpleTextAttributes.REGULAR_ATTRIBUTES, " [my db]" to SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES), folderText("ds", true))
        // An inactive config, like an unknown data source id below, leaves the folder with no
        // coloured text at all.
        assertEquals(emptyList<Any>(), folderText("ds", false))
        assertEquals(emptyList<Any>(), folderText("unknown", true))
    }

    @Test
    fun `providers give the first answer for a file and all configs of a directory, and a console file its data source`() {
        val project = project(*files)
        project.withFlyway("jdbc:h2:mem:first", "first")
        // Two providers for the same project, registered in this order.
        project.withFlyway("jdbc:h2:mem:second", "second")
        val directory = project.psiFile("$MIGRATIONS/V1__a.sql").containingDirectory
        // A single data source id comes from the first provider that answers.
        assertEquals("first", FlywayHelper.getAssociatedDataSourceId(directory)!!.first)
        // Directory configs are gathered from every provider, in registration order.
        assertEquals(listOf("jdbc:h2:mem:first", "jdbc:h2:mem:second"), FlywayHelper.getFlywayConfigsForDirectory(directory).map { it.url })
        val dataSource = LocalDataSource("my db", "console", "jdbc:h2:mem:console")
        // Opening a console ties console.sql to its data source although the file lies in no
        // migration location.
        JdbcConsole(project, project.baseDir.findFileByRelativePath("console.sql")!!, dataSource)
        // A console file gets no config, hence null as the second element.
        assertEquals("console" to null, FlywayHelper.getAssociatedDataSourceId(project.psiFile("console.sql")))
    }
}
